package com.calvavik.client.business.task.template.lbs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * Turn-by-turn navigation: shows the Baidu navigator's guidance view for the route data in its
 * arguments.
 */
public class NavigatorFragment extends BaseFragment {

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(new BNavigator().init(getActivity(), getArguments()));
		return rootView;
	}
}
