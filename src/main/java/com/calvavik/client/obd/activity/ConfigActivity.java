/*
 * Builds the OBD settings screen in code and turns the stored period back into milliseconds.
 * onCreate puts every preference on one screen made by this activity's preference manager, so each
 * value is saved in the default shared preferences under the key constants below. The device list
 * shows each bonded device as name and address but stores only the address, which
 * ObdGatewayService reads to connect. Below the fixed settings comes one checkbox for each command
 * ObdConfig.getCommands() returns.
 */
package com.calvavik.client.obd.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.obd.config.ObdConfig;
import com.github.pires.obd.commands.ObdCommand;

import java.util.ArrayList;

/**
 * The OBD settings, kept in the default shared preferences: the Bluetooth adapter to use,
 * whether to switch Bluetooth on, the reading period, the developer's mail address, and one
 * switch per OBD command (keyed by the command's name).
 */
public class ConfigActivity extends PreferenceActivity {
	private static final String TAG = "ConfigActivity";

	/**
	 * These keys are public because other classes read the same preferences; renaming one orphans
	 * values already saved under the old key.
	 */
	public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
	public static final String ENABLE_BT_KEY = "enable_bluetooth_preference";
	public static final String OBD_UPDATE_PERIOD_KEY = "obd_update_period_preference";
	public static final String DEV_EMAIL_KEY = "dev_email";

	/** The reading period in ms, from the setting in seconds (4 when unset or not positive). */
	public static long getObdUpdatePeriod(SharedPreferences prefs) {
		try {
			// Values are kept as strings, so they are parsed here: "2.5" gives 2500 ms, "0" or
			// "-1" falls through to 4000, and "abc" throws NumberFormatException, which is logged
			// and also ends at 4000.
			double period = Double.parseDouble(prefs.getString(OBD_UPDATE_PERIOD_KEY, "4"));
			if (period > 0) {
				// The cast truncates toward zero, so "1.2345" gives 1234.5 and returns 1234.
				return (long) (period * 1000);
			}
		} catch (NumberFormatException e) {
			DebugLog.e(TAG, "getObdUpdatePeriod()", e);
		}
		return 4000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> addresses = new ArrayList<String>();
		// getDefaultAdapter returns null on a device without Bluetooth, which leaves both lists
		// empty and the choice list with no entries.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (btAdapter != null) {
				for (BluetoothDevice device : btAdapter.getBondedDevices()) {
					// Both lists grow together, so entry i always maps to address i;
					// setEntryValues makes the address, not the label, the stored value.
					names.add(device.getName() + "\n" + device.getAddress());
					addresses.add(device.getAddress());
				}
			}
		} catch (SecurityException e) {
			// Without the Bluetooth permission the loop stops, and the screen is still built with
			// whatever devices were added before the exception.
			DebugLog.e(TAG, "onCreate() no Bluetooth permission", e);
		}
		ListPreference devices = new ListPreference(this);
		devices.setKey(BLUETOOTH_LIST_KEY);
		devices.setTitle(R.string.obd_config_device);
		devices.setDialogTitle(R.string.obd_config_device);
		devices.setEntries(names.toArray(new String[names.size()]));
		devices.setEntryValues(addresses.toArray(new String[addresses.size()]));
		screen.addPreference(devices);

		CheckBoxPreference enableBt = new CheckBoxPreference(this);
		enableBt.setKey(ENABLE_BT_KEY);
		enableBt.setTitle(R.string.obd_config_enable_bluetooth);
		screen.addPreference(enableBt);

		EditTextPreference period = new EditTextPreference(this);
		period.setKey(OBD_UPDATE_PERIOD_KEY);
		period.setTitle(R.string.obd_config_period);
		// "4" matches the fallback in getObdUpdatePeriod. The decimal input type only limits the
		// keyboard; the value is still saved as text and parsed later.
		period.setDefaultValue("4");
		period.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		screen.addPreference(period);

		EditTextPreference email = new EditTextPreference(this);
		email.setKey(DEV_EMAIL_KEY);
		email.setTitle(R.string.obd_config_dev_email);
		email.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		screen.addPreference(email);

		PreferenceCategory commands = new PreferenceCategory(this);
		commands.setTitle(R.string.obd_config_commands);
		screen.addPreference(commands);
		for (ObdCommand command : ObdConfig.getCommands()) {
			CheckBoxPreference pref = new CheckBoxPreference(this);
			// Each checkbox is keyed by the command's name, and setDefaultValue(true) leaves every
			// command switched on until it is unchecked.
			pref.setKey(command.getName());
			pref.setTitle(command.getName());
			pref.setDefaultValue(true);
			commands.addPreference(pref);
		}
	}
}
