/*
 * Shows the system settings screen with two switches. The traffic upload switch is kept in the app
 * setting store under UPLOAD_SWITCH. The recording switch is kept as the text true or false in
 * isRecord.txt under the latest user's directory. onCreateView inflates the setting layout into
 * the base content, then onViewCreated finds the switches, loads their stored states and attaches
 * listeners that write each change back.
 */
package com.calvavik.client.business.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;

public class SettingFragment1 extends BaseFragment{
	 
    ToggleButton toggleButton;  
   
    ToggleButton  recordButton;
    String fileName;

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rlRoot = super.onCreateView(inflater, container,
                savedInstanceState);
        // The layout must be added here so that findViewById in onViewCreated can find both
        // switches.
        addContentView(inflater.inflate(R.layout.setting, container, false));
        return rlRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.setting_system);
        toggleButton = (ToggleButton) findViewById(R.id.traffic_upload_switch);
        boolean isCheck = MyApp.getApp().getSetting()
                .getBoolean("UPLOAD_SWITCH");

        // setChecked runs before the listener is attached, so restoring the stored state writes
        // nothing back.
        toggleButton.setChecked(isCheck);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The button already holds isChecked here. CompoundButton ignores setChecked with
                // an unchanged state, so this line does not fire the listener again.
                toggleButton.setChecked(isChecked);
                MyApp.getApp().getSetting()
                        .setSetting("UPLOAD_SWITCH", toggleButton.isChecked());
            }
        });
        
        
        UserInfo userInfo = UserManager.getInstance().getLatestUserInfo();
        fileName = UserManager.getUserDir(userInfo) + "/isRecord.txt";
        String isrec = FileUtils.readFile(fileName);
        // Only the exact text "false" turns recording off. A null read or any other content, such
        // as "true" or "False", leaves it on.
        boolean isRecord = true;
        if ("false".equals(isrec)){
        	isRecord=false;
        }
        
        recordButton=(ToggleButton) findViewById(R.id.record_phone_switch);
        recordButton.setChecked(isRecord);
        recordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	recordButton.setChecked(isChecked);
            	// isChecked+"" writes "true" or "false", the same text the read in onViewCreated
            	// compares against.
            	FileUtils.writeInfoFileSdcard(fileName, isChecked+"");
               
            }
        });
    }
}
