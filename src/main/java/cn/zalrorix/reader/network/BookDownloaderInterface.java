package cn.zalrorix.reader.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the download services, the Java form of the AIDL interface
 * { boolean isBeingDownloaded(in String url); boolean hasDownloadingUrl();
 * boolean cancelDownloadingUrl(in String url); }. The services run in the app's own process, so
 * a client always binds to the service's own Stub.
 */
public interface BookDownloaderInterface extends IInterface {

	/**
	 * Base class of the service side; asInterface gives clients the object itself.
	 */
	public static abstract class Stub extends Binder implements BookDownloaderInterface {
		private static final String DESCRIPTOR = "cn.zalrorix.reader.network.BookDownloaderInterface";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static BookDownloaderInterface asInterface(IBinder obj) {
			return (BookDownloaderInterface) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	boolean isBeingDownloaded(String url) throws RemoteException;

	boolean hasDownloadingUrl() throws RemoteException;

	boolean cancelDownloadingUrl(String url) throws RemoteException;
}
