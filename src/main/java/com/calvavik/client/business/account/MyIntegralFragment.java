/*
 * Shows the user's points, level and next level from cached user info, plus a points history list
 * loaded from the server. onViewCreated adds a share icon to the title bar, binds the text views
 * and fills them through attachData, then calls requestIntegralHistory. Its callback posts message
 * 11, and handleMessage sets an IntegralAdapter on the list. Tapping the icon opens a ShareDialog
 * at the bottom.
 */
package com.calvavik.client.business.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.share.ShareDialog;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.util.List;

public class MyIntegralFragment extends BaseFragment implements
		OnClickListener {
	private ListView listview;

	private TextView integral;
	private TextView integral_rank;
	private TextView integral_next;
	private TextView integral_rank_name;
	private ImageView shareBtn;

	/**
	 * Id for the share icon built in code, so onClick can match it.
	 */
	private static final int ID_SHARE_BTN = 1326121344;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		RelativeLayout rootLayout = super.onCreateView(inflater, container,
				savedInstanceState);

		View contentLayout = inflater.inflate(
				R.layout.individual_integral, rootLayout, false);

		addContentView(contentLayout);

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitleText(R.string.myIntegralFragment_title);

		Context context = getActivity();

		shareBtn = new ImageView(context);
		shareBtn.setId(ID_SHARE_BTN);
		shareBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_white));
		// Padding of UIUtil.dip2px(context, 5) on the left and right, and none at the top or
		// bottom.
		shareBtn.setPadding(UIUtil.dip2px(context, 5), 0, UIUtil.dip2px(context, 5), 0);
		shareBtn.setBackgroundResource(R.color.btn_red);
		shareBtn.setOnClickListener(this);

		RelativeLayout.LayoutParams shareBtnParams = new RelativeLayout.LayoutParams(
				UIUtil.dip2px(context, 40), LayoutParams.MATCH_PARENT);
		shareBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		shareBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);

		addViewInTitleBar(shareBtn, shareBtnParams);

		listview = (ListView) view.findViewById(R.id.integral_listview);
		integral = (TextView) view.findViewById(R.id.integral_text);
		integral_rank = (TextView) view.findViewById(R.id.integral_rank_text);
		integral_next = (TextView) view
				.findViewById(R.id.integral_next_rank_text);
		integral_rank_name = (TextView) view
				.findViewById(R.id.integral_rank_name_text);

		// The text views come from cached user info with no network call; only the history list is
		// fetched.
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		attachData(userInfo);

		// The history is fetched once per view creation; nothing here reloads it on resume.
		requestIntegralHistory();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_SHARE_BTN:
			ShareDialog dialog = new ShareDialog(getActivity(),getRootView());
			dialog.show(Gravity.BOTTOM, 0, 0, 0);
			break;
		}
	}

	/**
	 * When user is null all four views keep their layout defaults. Each line is a label, ":" and a
	 * value, so a score of 120 gives the integral label followed by ":120".
	 */
	private void attachData(UserInfo user) {
		if (user != null) {
			
			String integralVal = getResources().getString(R.string.integral);
			integral.setText(integralVal+":"+user.getScore());
			
			String rank = getResources().getString(R.string.rank);
			integral_rank.setText(rank+":"+user.getLevelName());
			
			String distance = getResources().getString(R.string.distance_next_level);
			// The unit suffix after the score is a fixed literal, not a string resource.
			integral_next.setText(distance+":"+user.getNextLevelScore()+"积分");
			
			integral_rank_name.setText(user.getNextLevelName());
		}
	}

	private void requestIntegralHistory() {
		// Asks only for the first page, passing "page=1" as the query data.
		RequestServerManager.asyncRequest(0, new RequestIntegralHistory(
				"page=1"), new RequestFinishCallback<MyIntegralHistory>() {
			@Override
			public void onFinish(MyIntegralHistory result) {
				postMessage(11, result);
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			// After the fragment finishes, the result is dropped and only the base handler runs.
			if (isFinished()) {
				break;
			}
			MyIntegralHistory msgs = (MyIntegralHistory) msg.obj;
			// On failure the list view keeps whatever adapter it had before.
			if (msgs.isSuccessful()) {
				List<BalanceInfo> mBlist = msgs.getBalanceInfos();
				IntegralAdapter adapter = new IntegralAdapter(mBlist);
				listview.setAdapter(adapter);
			}
			break;

		}
		return super.handleMessage(msg);
	}
}
