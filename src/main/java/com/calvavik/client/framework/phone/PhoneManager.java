package com.calvavik.client.framework.phone;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.template.callrecorder.ServiceDemo;
import com.calvavik.client.framework.util.FileUtils;

/**
 * Listens to the phone's call state once the user has registered for a call-recording task. While
 * a call is off the hook, ServiceDemo records it (through CallPhoneRecordManager, into the task of
 * lastTask.txt); when the line is idle again the service stops, which saves the recording. The
 * user's switch in the settings (&lt;user dir&gt;/isRecord.txt, "false" = off) is read at each call.
 */
public final class PhoneManager {

	private static final String TAG = PhoneManager.class.getSimpleName();

	private static PhoneManager instance;

	private Context context;
	private PhoneStateListener listener;
	private boolean isRecording;

	private PhoneManager() {
	}

	public static synchronized PhoneManager getInstance() {
		if (instance == null) {
			instance = new PhoneManager();
		}
		return instance;
	}

	/** Starts listening; call it on the main thread. A second call only renews the registration. */
	public synchronized void init(Context context) {
		this.context = context.getApplicationContext();
		if (listener == null) {
			listener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					onCallState(state);
				}
			};
		}
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		DebugLog.d(TAG, "init() listening to calls");
	}

	private synchronized void onCallState(int state) {
		Intent intent = new Intent(context, ServiceDemo.class);
		if (state == TelephonyManager.CALL_STATE_OFFHOOK && !isRecording && isRecordOn()) {
			DebugLog.d(TAG, "onCallState() call started, recording");
			isRecording = true;
			context.startService(intent);
		} else if (state == TelephonyManager.CALL_STATE_IDLE && isRecording) {
			DebugLog.d(TAG, "onCallState() call ended");
			isRecording = false;
			context.stopService(intent);
		}
	}

	private static boolean isRecordOn() {
		String path = UserManager.getUserDir(UserManager.getInstance().getLatestUserInfo()) + "/isRecord.txt";
		return !"false".equals(FileUtils.readFile(path));
	}
}
