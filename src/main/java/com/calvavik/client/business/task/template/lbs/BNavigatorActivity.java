/*
 * Hosts a NavigatorFragment in this activity, giving it as arguments the bundle stored in the
 * launching intent under SettingMap's key.
 */
package com.calvavik.client.business.task.template.lbs;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

public class BNavigatorActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        NavigatorFragment navigatorFragment = new NavigatorFragment();
        // If the intent holds no bundle under that key, getBundleExtra yields null and the
        // fragment starts without arguments.
        navigatorFragment.setArguments(intent.getBundleExtra(SettingMap.BAIDU_MAP_DATA_KEY));
        FragmentMediator fragmentMediator=this.getFragmentMediator();
        fragmentMediator.addFragment(this, navigatorFragment);
    }
}
