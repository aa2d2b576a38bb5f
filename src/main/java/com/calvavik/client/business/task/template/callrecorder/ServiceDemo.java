/*
 * Android started service that records calls for the latest logged-in user through a
 * CallPhoneRecordManager. onCreate builds the manager, onStartCommand starts recording once, and
 * onDestroy stops it, with the isRunning flag shared between them so that repeated start commands
 * do not restart recording. isMyServiceRunning lets other code ask the activity manager whether
 * this service is currently running.
 */
package com.calvavik.client.business.task.template.callrecorder;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calvavik.client.MyApp;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.template.record.CallPhoneRecordManager;

public class ServiceDemo extends Service {

	private static final String TAG = "ServiceDemo";
	
	/**
	 * Set after the first successful startRecord and cleared only in onDestroy, so later
	 * onStartCommand calls skip starting the recorder again.
	 */
	private boolean isRunning = false;
	private CallPhoneRecordManager record;
	
	public ServiceDemo() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, TAG + " onBind");
		
		// Returning null means clients cannot bind; the service is driven only through start
		// commands.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		record = new CallPhoneRecordManager(MyApp.getApp(), UserManager.getInstance().getLatestUserInfo());
	}
	
	@Override
	public void onDestroy() {
		// Recording is stopped only if it was started, so destroying a service that never got a
		// start command does not call stopRecord.
		if (isRunning) {
			if (record != null) {
				record.stopRecord();
				isRunning = false;
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (record == null) {
			record = new CallPhoneRecordManager(MyApp.getApp(), UserManager.getInstance().getLatestUserInfo());
		}
		if (!isRunning) {
			if (record != null) {
				record.startRecord(1);
				
				isRunning = true;
			}
		}
		// If the process is killed, the system restarts the service
		// and redelivers the last intent.
		return START_REDELIVER_INTENT;
	}
	
	public static boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) MyApp.getApp().getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, and a match is by fully qualified
	    // class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ServiceDemo.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
