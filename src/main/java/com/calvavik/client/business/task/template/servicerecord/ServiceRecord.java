/*
 * Background service that keeps a ServicePhoneRecordManager recording while it is started.
 * onCreate builds the manager for the latest user, onStartCommand starts recording once, and
 * onDestroy stops it, with isRunning guarding against repeated starts and stops.
 */
package com.calvavik.client.business.task.template.servicerecord;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calvavik.client.MyApp;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.template.record.ServicePhoneRecordManager;

public class ServiceRecord extends Service {

    public static final String ACTION = "com.lql.service.ServiceDemo";

    private static final String TAG = "ServiceDemo";
    private ServicePhoneRecordManager record;
    private boolean isRunning = false;


    @Override
    public IBinder onBind(Intent intent) {

        Log.v(TAG, "ServiceDemo onBind");
        // Returning null means the service cannot be bound, so it is driven only through
        // startService and stopService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        record = new ServicePhoneRecordManager(MyApp.getApp(), UserManager.getInstance().getLatestUserInfo());
    }

    @Override
    public void onDestroy() {
        if (isRunning) {
            record.stopRecord();
            isRunning = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            record.startRecord(1);
            isRunning = true;
        }
        // START_REDELIVER_INTENT asks the system to restart the service with its last intent if
        // the process is killed.
        return START_REDELIVER_INTENT;
    }
}
