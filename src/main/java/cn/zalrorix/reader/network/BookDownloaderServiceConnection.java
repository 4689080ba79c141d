/*
 * Wraps the remote download interface received when a bound service connects, and forwards
 * download queries to it. Every method is synchronized on this object, so a query never sees the
 * interface swapped partway through a call. While unbound, or when the remote call throws, each
 * query answers false.
 */
package cn.zalrorix.reader.network;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class BookDownloaderServiceConnection implements ServiceConnection {
	private BookDownloaderInterface myInterface;

	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		myInterface = BookDownloaderInterface.Stub.asInterface(binder);
	}
	
	public synchronized void onServiceDisconnected(ComponentName name) {
		// Clearing the reference makes later queries fall back to false until the service connects
		// again.
		myInterface = null;
	}

	public synchronized boolean isBeingDownloaded(String url) {
		if (myInterface != null) {
			try {
				return myInterface.isBeingDownloaded(url);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public synchronized boolean hasDownloadingUrl(){
		if (myInterface != null) {
			try {
				return myInterface.hasDownloadingUrl();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public synchronized boolean cancelDownloadingUrl(String url){
		if (myInterface != null) {
			try {
				return myInterface.cancelDownloadingUrl(url);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
