/*
 * Shows one account-related screen, chosen by the int extra individualName, by adding the matching
 * fragment through the activity's fragment mediator during onCreate.
 */
package com.calvavik.client.business.home;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.business.account.AccountSettingFragment;
import com.calvavik.client.business.account.AvatarFragment;
import com.calvavik.client.business.account.BindPhoneNumberFragment;
import com.calvavik.client.business.account.BindPhoneValidateNumberFragment;
import com.calvavik.client.business.account.BindWithdrawFragment;
import com.calvavik.client.business.account.MyBalanceFragment;
import com.calvavik.client.business.account.MyMessageFragment;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;
import com.calvavik.client.framework.util.StringUtil;

public class IndividualActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to 1, the account settings screen, while any value outside 1 to
        // 6 adds no fragment and leaves the activity empty.
        int individualName = intent.getIntExtra("individualName", 1);
        FragmentMediator fragmentMediator = getFragmentMediator();
        switch (individualName) {
        case 1:
            fragmentMediator.addFragment(this, new AccountSettingFragment());
            break;
        case 2:
            fragmentMediator.addFragment(this, new AvatarFragment());
            break;
        case 3:
            fragmentMediator.addFragment(this, new BindWithdrawFragment());
            break;
        case 4:
            fragmentMediator.addFragment(this, new MyBalanceFragment());
            break;
        case 5:
            // The phone screen depends on stored user data: a number that passes
            // StringUtil.isPhomeNumber leads to the validation screen, and any other value leads
            // to the binding screen. When no user info exists, no fragment is added at all.
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo != null) {
                String phoneNum = userInfo.getPhoneNum();
                if (StringUtil.isPhomeNumber(phoneNum)) {
                    fragmentMediator.addFragment(this, new BindPhoneValidateNumberFragment());
                } else {
                    fragmentMediator.addFragment(this, new BindPhoneNumberFragment());
                }
            }
            break;
        case 6:
            fragmentMediator.addFragment(this, new MyMessageFragment());
            break;
        default:
            break;
        }
    }

}
