/*
 * Checks a phone number before binding it. Both buttons first check that the trimmed number is
 * present and passes Validator.isMobile. The code button starts a 60-second countdown and asks the
 * server for a type-3 code. If that request fails, MSG_CODE_FAILED shows the server's reason and
 * frees the button early. The bind button sends the phone and code to UrlConfig.BIND_PHONE with
 * the bind button disabled. MSG_BIND_FINISHED enables it again; on success the user info is stored
 * and the whole activity closes. The timer is cancelled in onDestroy.
 */
package com.calvavik.client.business.account;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.Validator;

import org.json.JSONObject;

/**
 * Binds a new phone number: the number, the SMS code sent to it (type 3), then the binding. A bound
 * number must have been checked by BindPhoneValidateNumberFragment first.
 */
public class BindPhoneNumberFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = BindPhoneNumberFragment.class.getSimpleName();

	/**
	 * Posted by the request callbacks and handled in handleMessage.
	 */
	private static final int MSG_CODE_FAILED = 10;
	private static final int MSG_BIND_FINISHED = 11;

	private EditText phone;
	private EditText code;
	private Button verificationBt;
	private Button bindBt;
	/**
	 * The running countdown, or null when none runs. cancelTimer keeps at most one alive.
	 */
	private CountDownTimer timer;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.binding_phonenumber, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.bindPhoneNumberFragment_bind_phoneum);
		phone = (EditText) findViewById(R.id.binding_phonenumber);
		code = (EditText) findViewById(R.id.bingding_verification_code);
		verificationBt = (Button) findViewById(R.id.bingding_verification_code_bt);
		verificationBt.setOnClickListener(this);
		bindBt = (Button) findViewById(R.id.bingding_phonenumber_bt);
		bindBt.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its ticks no longer change the button of a destroyed view.
		cancelTimer();
	}

	@Override
	public void onClick(View v) {
		// Both buttons check the number first, so an empty or invalid number blocks both the code
		// request and the binding.
		String phoneNum = phone.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNum)) {
			showToast(R.string.bindPhoneNumberFragment_phoneNum_isEmpty);
			return;
		} else if (!Validator.isMobile(phoneNum)) {
			showToast(R.string.bindPhoneNumberFragment_phoneNum_error);
			return;
		}
		switch (v.getId()) {
		case R.id.bingding_verification_code_bt:
			// The countdown starts before the reply comes, so the button is locked while the
			// request runs.
			startTimer();
			RequestServerManager.asyncRequest(0, new RequestVerificationCode(3, phoneNum),
					new RequestFinishCallback<RequestResult>() {
						@Override
						public void onFinish(RequestResult result) {
							// A success posts nothing: the countdown goes on while the user waits
							// for the SMS.
							if (!result.isSuccessful()) {
								postMessage(MSG_CODE_FAILED, result);
							}
						}
					});
			break;
		case R.id.bingding_phonenumber_bt:
			String codeText = code.getText().toString().trim();
			// break skips the request, and the bind button stays enabled.
			if (TextUtils.isEmpty(codeText)) {
				showToast(R.string.bindPhoneNumberFragment_security_code_isEmpty);
				break;
			}
			JSONObject body = new JSONObject();
			try {
				body.put("phone", phoneNum);
				body.put("code", codeText);
			} catch (Exception e) {
				DebugLog.e(TAG, "onClick()", e);
				break;
			}
			// Disabled until the reply comes, so a second tap can't send the binding twice.
			bindBt.setEnabled(false);
			RequestServerManager.asyncRequest(0, new RequestChangeUserInfo(UrlConfig.BIND_PHONE, body),
					new RequestFinishCallback<UserInfo>() {
						@Override
						public void onFinish(UserInfo result) {
							if (result.isSuccessful()) {
								UserManager.getInstance().onUserInfo(result);
							}
							// Posted for both outcomes, so handleMessage always enables the button
							// again.
							postMessage(MSG_BIND_FINISHED, result);
						}
					});
			break;
		}
	}

	/** The code button counts 60 s down before it can be used again. */
	private void startTimer() {
		// Any earlier countdown is cancelled, so two timers never write the button text.
		cancelTimer();
		verificationBt.setEnabled(false);
		verificationBt.setBackgroundResource(R.drawable.state_list_rounded_rectangle_get_gray);
		// 60000 ms in all, ticking each 1000 ms. The label shows whole seconds left: for example,
		// 42800 ms left shows "42".
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				verificationBt.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// After 60 s the button can be used again with its "get code again" text.
				resetCodeButton();
			}
		}.start();
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void resetCodeButton() {
		// A failure can call this while the countdown runs, so the timer is stopped first.
		// Otherwise a later tick would overwrite the text.
		cancelTimer();
		verificationBt.setEnabled(true);
		verificationBt.setBackgroundResource(R.drawable.state_list_rounded_rectangle_blue2);
		verificationBt.setText(R.string.get_security_code_again);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Once the fragment has finished, its views are left alone.
		if (isFinished()) {
			return super.handleMessage(msg);
		}
		RequestResult result = (RequestResult) msg.obj;
		switch (msg.what) {
		case MSG_CODE_FAILED:
			showToast(getString(R.string.bindPhoneNumberFragment_get_security_code_error) + " : "
					+ result.getDiscription());
			// A failed code request frees the button without the 60-second wait.
			resetCodeButton();
			break;
		case MSG_BIND_FINISHED:
			bindBt.setEnabled(true);
			if (result.isSuccessful()) {
				showToast(R.string.succeed);
				// The validation screen may lie below this one: the whole binding ends.
				getActivity().finish();
			} else {
				showToast(getString(R.string.bind_fail) + " : " + result.getDiscription());
			}
			break;
		}
		return super.handleMessage(msg);
	}
}
