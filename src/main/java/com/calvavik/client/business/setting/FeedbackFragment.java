/*
 * Checks the feedback form and submits it through FeedBack.send, locking the submit button while
 * the request is open. On success it closes the screen; on failure it re-enables the button so the
 * user can try again.
 */
package com.calvavik.client.business.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * The feedback form: the text (required) and an e-mail address to answer to.
 */
public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

	private EditText contentEt, emailEt;
	private Button submitBt;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.feedback, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.discover_suggest);
		contentEt = (EditText) findViewById(R.id.feedback_content);
		emailEt = (EditText) findViewById(R.id.feedback_email);
		submitBt = (Button) findViewById(R.id.feedback_submit);
		submitBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The content is trimmed, so text made only of spaces counts as empty and sends nothing;
		// the e-mail may be empty and is then sent as an empty string.
		String content = contentEt.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.feedback_empty);
			return;
		}
		// Disabling the button keeps repeated taps from posting the same feedback twice while one
		// request is open.
		submitBt.setEnabled(false);
		FeedBack.send(getActivity(), content, emailEt.getText().toString().trim(), new FeedBack.FeedBackCallback() {
			@Override
			public void onFinish(int status) {
				// The reply can arrive after the screen has closed; returning then keeps the
				// callback from touching a finished fragment.
				if (isFinished()) {
					return;
				}
				if (status == 0) {
					showToast(R.string.setting_suggest_information_done);
					finish();
				} else {
					submitBt.setEnabled(true);
					showToast(R.string.feedback_fail);
				}
			}
		});
	}
}
