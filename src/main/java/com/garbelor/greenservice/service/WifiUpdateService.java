/*
 * Runs a chain of server refreshes on each start, but only while the stored wifi-refresh flag is
 * on. Each step calls one UpdateController method on a new worker thread and posts the result to a
 * Handler. Only status 2 makes that handler start the next step, in the order series, machines,
 * columns, then books. Books run only when the book list's initial download is not yet marked
 * finished, and a successful book step shows a centred toast. Any other status or an exception
 * ends the chain silently.
 */
package com.garbelor.greenservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.UpdateController;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.WifiFreshStateStoreUtil;

public class WifiUpdateService extends Service {
	
	private Thread updateThread = new Thread(){
		
		@Override
		public void run() {

		}
	};
		
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.w("WifiUpdateService----onStart", "-------------------");
		// The flag is read on every start: when it is off nothing runs, and each start with it on
		// launches its own chain.
		boolean state = WifiFreshStateStoreUtil.get(getApplicationContext());
		if (state) {
			this.getAllSeries(); //use handler to start the following services
		}
		super.onStart(intent, startId);
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// The default implementation forwards to onStart, which is where the work begins.
		return super.onStartCommand(intent, flags, startId); 
	} 	 	  

	@Override 
    public void onLowMemory() {     
    } 
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	
	private void getAllSeries() {
		
		// A Handler made without a Looper binds to the creating thread. getAllSeries runs from
		// onStart on the main thread, and each later step starts from handleMessage on that same
		// thread, so every handler and the toast run on the main thread.
		final Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				
				HctResult hctResult = new HctResult();
				switch(msg.what) {
					case 2:
						getAllMachines();
						break;
					default:break;
				}
			}
		};
		
		Thread thread = new Thread() {
			
			public void run() {
				
				// A new Message has what = 0, so an exception before the status check also sends 0
				// and stops the chain.
				Message msg = new Message();  
				HctResult hctResult = null;
				try {
					UpdateController controller = new UpdateController(getApplicationContext());
					hctResult = controller.getAllSeries(false);
					// Only status 2 is forwarded with the result attached; every other status
					// becomes 0.
					if (hctResult.status == 2) {
						msg.what = hctResult.status;  
						msg.obj = hctResult; 
					} else {
						msg.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		};
		
		thread.start();
	}
	
	/**
	 * Follows the same step pattern as getAllSeries, calling getAllMachines(false) and moving on
	 * to getAllColumns on status 2.
	 */
	private void getAllMachines() {
		
		final Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				
				HctResult hctResult = new HctResult();
				switch (msg.what) {
					case 2:
						getAllColumns();
						break;
					default:break;
				}
			}
		};
		
		Thread thread = new Thread() {
			
			public void run() {
				
				Message msg = new Message();  
				HctResult hctResult = null;
				try {
					UpdateController controller = new UpdateController(getApplicationContext());
					hctResult = controller.getAllMachines(false);
					if (hctResult.status == 2) {
						msg.what = hctResult.status;  
						msg.obj = hctResult; 
					} else{
						msg.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		};
		
		thread.start();
	}
	
	private void getAllColumns() {
		
		final Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				
				HctResult hctResult = new HctResult();
				switch (msg.what) {
					case 2: {
						// Books are fetched only while the init-finished flag is false; once it is
						// set, the chain ends after columns with no toast.
						boolean isInitFinished = DownloadBookLstInitFinishUtil.getInitFinished(getApplicationContext());
						if (!isInitFinished) {
							getAllBooksWithAllChildSeriesAndDbSerieName();
						}
									break;
					}
					default:break;
				}
			}
		};
		
		Thread thread = new Thread() {
			
			public void run() {
				
				Message msg = new Message();  
				HctResult hctResult = null;
				try {
					UpdateController controller = new UpdateController(getApplicationContext());
					hctResult = controller.getAllColumns(false);
					if (hctResult.status == 2) {
						
						msg.what = hctResult.status;  
						msg.obj = hctResult; 
					} else {
						msg.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	private void showSucToast() {
		// Shows a custom layout as the toast view, centred with no offset and shown for the long
		// duration.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		// Inflated with a null parent because the view is handed to the toast, not attached to a
		// view hierarchy.
		View view = inflater.inflate(R.layout.wifi_update_toast, null);
		toast.setView(view);
		toast.show();
	}
	
	private void getAllBooksWithAllChildSeriesAndDbSerieName() {
		
		final Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				
				HctResult retObj = new HctResult();
				switch(msg.what) {
					// Reached only when the book fetch returns status 2.
					case 2: 
										showSucToast();
										break;
					default: break;
				}
			}
		};
		
		Thread thread = new Thread() {
			
			public void run() {
				
				Message msg = new Message();  
				HctResult hctResult = null;
				try {
					UpdateController controller = new UpdateController(getApplicationContext());
					hctResult = controller.getAllBooksWithAllChildSeriesAndDbSerieName(false);
					if (hctResult.status == 2) {
						
						msg.what = hctResult.status;  
						msg.obj = hctResult; 
					} else {
						msg.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	public static final String MY_NAME = "com.hct.greeserver.sales.wifiauto_update"; 
}
