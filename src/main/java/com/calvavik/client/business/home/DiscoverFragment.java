/*
 * Shows the discover tab. Its rows open the upload, help, feedback and about screens by starting
 * DiscoverActivity with a numeric extra, and other rows start a QR scan or show the installed
 * version. A settings button is added to the title bar. Each resume starts a background request
 * for the server's version code, and a tap on the version row passes the stored code to
 * UpdateManager if a network is present. Scan results come back through onActivityResult and go to
 * the QR helper. A separate thread can measure the playing time of an audio file with MediaPlayer.
 */
package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.base.ThreadPoolManager;
import com.calvavik.client.business.setting.SettingFragment1;
import com.calvavik.client.business.update.RequestVersionInfo;
import com.calvavik.client.business.update.UpdateManager;
import com.calvavik.client.business.update.UpdateResult;
import com.calvavik.client.framework.API;
import com.calvavik.client.framework.qr.QRCode;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.IOException;

public class DiscoverFragment extends BaseFragment implements OnClickListener {

	/**
	 * Fixed id given to the title-bar settings button created in code, so onClick can tell it
	 * apart from the layout views in the same switch.
	 */
	private final static int ID_SETTINGS_BTN = 0x3f0b0299;
    /**
     * Written by checkVersion on a pool thread and read when the version row is clicked. It stays
     * 0 until a request succeeds.
     */
    private int versionCodeOnServer;
    
	public DiscoverFragment() {
		super();
	}

	@Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
    	View v = inflater.inflate(R.layout.discover, container, false);
    	addContentView(v);
		return root;
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.discover);
    	hideTitleBackBtn();
		// The settings button is built in code and placed at the right edge of the title bar,
		// vertically centered and filling its height.
		ImageButton settingsBtn = new ImageButton(MyApp.getApp()) ;
		settingsBtn.setId(ID_SETTINGS_BTN);
		settingsBtn.setImageResource(R.drawable.ic_settings_white);
		settingsBtn.setBackgroundResource(R.color.btn_red);
		settingsBtn.setOnClickListener(this);
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		lp2.topMargin = 10;
		addViewInTitleBar(settingsBtn, lp2);

		findViewById(R.id.discover_scan).setOnClickListener(this);
		findViewById(R.id.discover_upload).setOnClickListener(this);
		findViewById(R.id.discover_help).setOnClickListener(this);
		findViewById(R.id.discover_suggest).setOnClickListener(this);
		findViewById(R.id.discover_about).setOnClickListener(this);
		findViewById(R.id.discover_cureent).setOnClickListener(this);
		TextView version = (TextView) findViewById(R.id.discover_cureent_text);
		String versions = getResources().getString(R.string.setting_versions);
		// The label is the localized prefix followed directly by the installed version name.
		version.setText(versions + Environments.getInstance().getMyVersionName());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded with the host activity to the QR helper, which
		// handles results of the scan started from the discover_scan row.
		QRCode.onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the server version is fetched again each time the screen
		// returns.
		checkVersion();
		Environments.getInstance().isHome = true;
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false for back skips the base class handling of that key.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		// One intent is built per click. The four list rows differ only in the discoverName extra,
		// which matches the cases in DiscoverActivity: 1 upload, 2 help, 3 feedback, 4 about.
		Intent it = new Intent(activity, DiscoverActivity.class);
		switch (v.getId()) {
		case ID_SETTINGS_BTN:
			addFragment(new SettingFragment1());
			break;
		case R.id.discover_scan:
			API.getInstance().scanQrCode(activity);
			break;
			
		case R.id.discover_upload:
			it.putExtra("discoverName", 1);
			getActivity().startActivity(it);
			break;
			
		case R.id.discover_help:
			it.putExtra("discoverName", 2);
			getActivity().startActivity(it);
			break;
			
		case R.id.discover_suggest:
			it.putExtra("discoverName", 3);
			getActivity().startActivity(it);
			break;
			
		case R.id.discover_about:
			it.putExtra("discoverName", 4);
			getActivity().startActivity(it);
			break;
			
		case R.id.discover_cureent:
			// When offline, a toast is shown and the update dialog is skipped. If getResources
			// returns null, the overload that takes a string id is used instead.
			if (!Environments.getInstance().isNetworkAvailable()) {
			       Resources resource = getResources();
			       if(resource != null) {
			    	   showToast(resource.getString(R.string.net_disconnected));
				       break;
			       }else {
			    	   showToast(R.string.net_disconnected);
				       break;
			       }

			}
			// Uses whatever versionCodeOnServer holds now, which is 0 if no background check has
			// succeeded yet.
			UpdateManager.showUpdateImmediate(getActivity(),versionCodeOnServer);
			break;
			
		default:
			break;
		}
	}
	
    /**
     * The request runs off the main thread. It is skipped when offline, and a failed result keeps
     * the previous value.
     */
    public void checkVersion() {
		ThreadPoolManager.EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					Environments env = Environments.getInstance();
					if (!env.isNetworkAvailable()) {
						return;
					}
					
					UpdateResult updateResult = new RequestVersionInfo().request();
					if(updateResult.isSuccessful()){
                        versionCodeOnServer =updateResult.getVersionCodeOnServer();
					    }
			}
		});
    }
	
    /**
     * Holds the player created by the latest gettime call.
     */
    MediaPlayer player ;
    /**
     * Measures the length of a.wav in external storage twice on a new thread.
     */
    void test(){
	 new Thread(new Runnable() {
		
		@Override
		public void run() {
			String path = getExternalStorageDirectory() + "/a.wav";
			gettime(path);
			gettime(path);
		}
	}).start();
 }

 public String getExternalStorageDirectory() {
	return Environment.getExternalStorageDirectory().getAbsolutePath() ;
  }
 
 
 /**
  * Prepares a new MediaPlayer on the path, reads its duration in milliseconds, then stops and
  * releases it. Each call replaces the shared player field.
  */
 private String gettime(String path) {
		player = new MediaPlayer();
		if (player == null) {
		}

		try {
			player.setDataSource(path);
			player.prepare(); 
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		double size = player.getDuration();
		// Rounds up to whole seconds and adds two single quotes: 2500 ms gives 2.5, ceil gives 3,
		// so the result is 3''.
		String timelong = (int) Math.ceil(size / 1000d) + "''";
		player.stop();
		player.release();
		return timelong;

	}
}
