/*
 * Runs the first step of binding a phone: it shows the user's stored number with the middle digits
 * masked, asks the server to send a verification code, and checks the code the user types before
 * moving on to BindPhoneNumberFragment. A Timer thread counts down, and the network callbacks
 * report back; both do so only through posted messages that handleMessage applies to the widgets.
 * An SMS content observer is registered in onCreate and removed in onDestroy, and it fills the
 * code field through onChange.
 */
package com.calvavik.client.business.account;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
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
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.sms.SmsContent;
import com.calvavik.client.framework.sms.SmsContentChangeCallback;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.StringUtil;
import com.calvavik.client.framework.util.Validator;

import java.util.Timer;
import java.util.TimerTask;

public class BindPhoneValidateNumberFragment extends BaseFragment implements
        OnClickListener, SmsContentChangeCallback{
	/**
	 * Message codes posted by the timer and the network callbacks and dispatched in handleMessage;
	 * they must stay distinct.
	 */
	private static final int MSG_REFRESH_COUNT = 10;
	private static final int MSG_REQUEST_VERIFICATION_CODE_FINISHED = 11;
	private static final int MSG_NEXT_CODE = 12;

	private EditText verification;// 手机验证码
	/**
	 * Seconds left before the code button is re-enabled; the Timer thread writes it, and it is
	 * read when MSG_REFRESH_COUNT is handled.
	 */
	private int count = 60;
	private Timer mTimer;
	private SmsContent smsContent;
	private String phoneNum = "";
	private EditText phoneNumTv;// 手机
	private Button bingdingBt, verificationBt;
	/**
	 * Set once the countdown ends so that an already queued MSG_REFRESH_COUNT cannot overwrite the
	 * "get again" text; cleared when a new code is requested.
	 */
	private boolean isCanceled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsContent = new SmsContent(getActivity(), this);
        // Watches the SMS provider and its child URIs (second argument true); it must be paired
        // with the unregister call in onDestroy.
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
    }

    @Override
    public void onDestroy() {
        // Stopping the timer here keeps it from posting countdown messages after the fragment is
        // destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (smsContent != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(smsContent);
            smsContent = null;
        }
        super.onDestroy();
    }

    @Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		addContentView(inflater.inflate(R.layout.binding_phonenumber, rootView,
				false));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.bindPhoneNumberFragment_bind_phoneum);

		phoneNumTv = (EditText) view.findViewById(R.id.binding_phonenumber);
		phoneNumTv.setEnabled(false);
		verification = (EditText) view
				.findViewById(R.id.bingding_verification_code);// 验证码
		bingdingBt = (Button) view.findViewById(R.id.bingding_phonenumber_bt);
		bingdingBt.setText(R.string.next_steps);// 下一步
		bingdingBt
				.setBackgroundResource(R.drawable.state_list_rounded_rectangle);
		bingdingBt.setOnClickListener(this);
		verificationBt = (Button) view
				.findViewById(R.id.bingding_verification_code_bt);
		verificationBt.setOnClickListener(this);
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		if (userInfo != null) {
			phoneNum = userInfo.getPhoneNum();

			String phone = phoneNum;
			String bind = getResources().getString(R.string.bind_phone);
			// Keeps the first three characters and everything from index 7, so 13800001234 becomes
			// 138****1234.
			if (StringUtil.isPhomeNumber(phone)) {
				// 隐藏中间四位
				phone = phone.substring(0, 3) + "****" + phone.substring(7);
				phoneNumTv.setText(bind + "：" + phone);
			} else
				phoneNumTv.setText(bind + "：" + phone);
		}
	}

	@Override
	public void onClick(View view) {
		// Both buttons need a valid stored number and a network connection, so these checks run
		// before the switch on the clicked view.
		String phoneNum = this.phoneNum;
		if (TextUtils.isEmpty(phoneNum)) {
			showToast(R.string.bindPhoneNumberFragment_phoneNum_isEmpty);
			return;
		} else if (!StringUtil.isPhomeNumber(phoneNum)) {
			showToast(R.string.bindPhoneNumberFragment_phoneNum_error);
			return;
		}

		if (!Environments.getInstance().isNetworkAvailable()) {
			Resources resource = getResources();
			if (resource != null) {
				showToast(R.string.net_disconnected);
			} else
				showToast(R.string.net_disconnected);
			return;
		}

		switch (view.getId()) {
		case R.id.bingding_verification_code_bt:
			isCanceled = false;
			if (phoneNum == null || !Validator.isMobile(phoneNum)) {
				showToast(R.string.bindPhoneNumberFragment_phoneNum_error);
				return;
			}
			// The timer first fires after one second and decrements on each tick, showing 59, 58
			// ... 0. The tick after count reaches 0, about 61 s in, posts
			// MSG_REQUEST_VERIFICATION_CODE_FINISHED.
			count = 60;
			verificationBt.setEnabled(false);
			verificationBt
					.setBackgroundResource(R.drawable.state_list_rounded_rectangle_get_gray);
			verificationBt.setText(count + "");

			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (count > 0) {
						--count;
						postMessage(MSG_REFRESH_COUNT, null);
					} else if (count == 0) {
						postMessage(MSG_REQUEST_VERIFICATION_CODE_FINISHED,
								null);
					}
				}
			}, 1000, 1000);

			// Only failure is handled: the toast appends the server description when there is one,
			// and the countdown ends early so the user can ask again. On success the countdown
			// keeps running.
			RequestServerManager.asyncRequest(0, new RequestVerificationCode(2,
					phoneNum), new RequestFinishCallback<RequestResult>() {

				@Override
				public void onFinish(RequestResult result) {
					if (!result.isSuccessful()) {
						String errorString = getResources()
								.getString(
										R.string.bindPhoneNumberFragment_get_security_code_error);
						String error = result.getDiscription();
						if (!TextUtils.isEmpty(error)) {
							errorString = errorString + " : " + error;
						}
						postShowToast(errorString);
						postMessage(MSG_REQUEST_VERIFICATION_CODE_FINISHED,
								null);
					}
				}
			});

			break;
		case R.id.bingding_phonenumber_bt:
		    // A blank code stops here with a toast, and no request is sent.
		    String originCode = this.verification.getText().toString().trim();
			if (TextUtils.isEmpty(originCode)) {
				showToast(R.string.bindPhoneNumberFragment_security_code_isEmpty);
				break;
			}

			// A correct code moves on through MSG_NEXT_CODE, so the fragment change happens in
			// handleMessage rather than inside the callback.
			RequestServerManager
					.asyncRequest(
							0,
							new RequestCheckVerificationCode(2, phoneNum,
									originCode),
							new RequestFinishCallback<RequestResult>() {

								@Override
								public void onFinish(RequestResult request) {
									if (request.isSuccessful()) {
										postMessage(MSG_NEXT_CODE, null);
									} else {
										postShowToast(R.string.bindPhoneNumberFragment_security_code_error);
									}
								}
							});
			break;

		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH_COUNT:
			if (!isCanceled)
				verificationBt.setText(count + "");
			break;
		// Reached from the timer at zero or from a failed request; in both cases the timer is
		// cancelled and the button is left enabled with the "get again" text.
		case MSG_REQUEST_VERIFICATION_CODE_FINISHED:
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			isCanceled = true;
			verificationBt
					.setBackgroundResource(R.drawable.state_list_rounded_rectangle_blue2);
			verificationBt.setEnabled(true);
			verificationBt
					.setText(R.string.get_security_code_again);
			break;
		case MSG_NEXT_CODE:
			BindPhoneNumberFragment fragment = new BindPhoneNumberFragment();
			addFragment(fragment);
			break;
		}
		return super.handleMessage(msg);
	}

    @Override
    public void onChange(Object msg) {
        if (verification != null) {
            verification.setText((String) msg);
        }
    }
}
