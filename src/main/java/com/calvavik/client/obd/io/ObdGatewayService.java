/*
 * Connects to the ELM327 adapter over a Bluetooth RFCOMM socket, using the address ConfigActivity
 * stored under BLUETOOTH_LIST_KEY. startService connects first, then queues five setup commands,
 * which the base class's worker thread runs through executeJob before any job queued after them.
 * executeJob runs each command straight over the socket's input and output streams. stopService
 * first lets the base class stop taking jobs and clear the queue, then closes the socket.
 * saveLogcatToFile stands apart: it dumps the process log to a file and offers it for mailing.
 */
package com.calvavik.client.obd.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.obd.activity.ConfigActivity;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The gateway to an ELM327 OBD adapter over Bluetooth (serial port profile), the device chosen in
 * ConfigActivity. The adapter is reset and set up before the queued commands run.
 */
public class ObdGatewayService extends AbstractGatewayService {
	private static final String TAG = "ObdGatewayService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * This is written by startService and stopService and read by executeJob on the worker thread.
	 * It is null whenever there is no open connection.
	 */
	private BluetoothSocket sock;

	@Override
	public void startService() throws IOException {
		String remoteDevice = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(ConfigActivity.BLUETOOTH_LIST_KEY, null);
		DebugLog.d(TAG, "startService() device " + remoteDevice);
		// An empty string counts as unset too, so a stored but blank choice fails here before any
		// Bluetooth call.
		if (remoteDevice == null || "".equals(remoteDevice)) {
			throw new IOException("no Bluetooth device chosen");
		}
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is cancelled first because an ongoing scan slows an RFCOMM connect.
			// connect() then blocks until it either succeeds or throws.
			btAdapter.cancelDiscovery();
			BluetoothDevice dev = btAdapter.getRemoteDevice(remoteDevice);
			sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
			sock.connect();
		} catch (SecurityException e) {
			// stopService closes any half-made socket and nulls it. The permission error is
			// rewrapped, so callers only have to handle IOException.
			stopService();
			throw new IOException("no Bluetooth permission", e);
		} catch (IOException e) {
			stopService();
			throw e;
		}
		// isRunning is set only after connect succeeds. The worker discards any job it takes while
		// this is false, so queuing the setup commands any earlier would drop them.
		isRunning = true;
		// Order matters: reset, then echo off and line feeds off so replies are just the data,
		// then the timeout, then automatic protocol selection. Jobs queued later run after these
		// five.
		queueJob(new ObdCommandJob(new ObdResetCommand()));
		queueJob(new ObdCommandJob(new EchoOffCommand()));
		queueJob(new ObdCommandJob(new LineFeedOffCommand()));
		queueJob(new ObdCommandJob(new TimeoutCommand(62)));
		queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.AUTO)));
	}

	@Override
	protected void executeJob(ObdCommandJob job) throws Exception {
		// Each call fetches the socket's streams afresh; the command writes its request to the
		// output stream and parses the adapter's reply from the input stream.
		job.getCommand().run(sock.getInputStream(), sock.getOutputStream());
	}

	@Override
	public void stopService() {
		// super runs first so the worker stops accepting jobs and the queue is emptied before the
		// socket closes under it.
		super.stopService();
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				DebugLog.e(TAG, "stopService()", e);
			}
			// sock is cleared even if close failed. The base class's onDestroy calls stopService
			// again, and that second call then skips the socket.
			sock = null;
		}
	}

	/** Saves this app's log into its files folder and mails it to the developer address. */
	public static void saveLogcatToFile(Context context, String devemail) {
		String log = "";
		try {
			// "logcat -d" prints the current log buffer and exits, so the read loop below ends at
			// end of stream.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			log = out.toString();
			// The file name carries the current time in milliseconds, e.g. obd-1700000000000.log,
			// so each save adds a new file. If writeFile throws, log already holds the text, so
			// the mail still carries it.
			IOUtil.writeFile(new File(context.getExternalFilesDir(null), "obd-" + System.currentTimeMillis() + ".log"), log, false);
		} catch (IOException e) {
			DebugLog.e(TAG, "saveLogcatToFile()", e);
		}
		// The mail is offered even when reading the log failed; in that case its body is the empty
		// string set above.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { devemail });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OBD log");
		emailIntent.putExtra(Intent.EXTRA_TEXT, log);
		Intent chooser = Intent.createChooser(emailIntent, null);
		// NEW_TASK is required because context need not be an Activity, and starting an activity
		// from another kind of context without it fails.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
