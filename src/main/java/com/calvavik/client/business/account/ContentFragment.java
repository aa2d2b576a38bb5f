/*
 * Builds a plain ListView in code and fills it through BalanceAdapter with the BalanceInfo list
 * found under "balancelist" in the arguments. With no arguments, the adapter gets null.
 */
package com.calvavik.client.business.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

/**
 * A list of balance rows, given under "balancelist".
 */
public class ContentFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		List<BalanceInfo> balancelist = getArguments() == null ? null : getArguments()
				.<BalanceInfo> getParcelableArrayList("balancelist");
		listView.setAdapter(new BalanceAdapter(balancelist));
		return listView;
	}
}
