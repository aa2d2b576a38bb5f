package com.calvavik.client.obd.io;

import com.calvavik.client.base.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The gateway used when Bluetooth is off: an ELM327 adapter simulated in code. Each command's
 * request ("01 0D") is answered the way an adapter answers ("41 0D 3C >"), with values computed
 * from a car that has been driving since startService() at a speed that swings between 20 and
 * 80 km/h.
 */
public class MockObdGatewayService extends AbstractGatewayService {
	private static final String TAG = "MockObdGatewayService";

	private long startTime;

	@Override
	public void startService() throws IOException {
		DebugLog.d(TAG, "startService()");
		startTime = System.currentTimeMillis();
		isRunning = true;
	}

	@Override
	protected void executeJob(ObdCommandJob job) throws Exception {
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		InputStream answer = new InputStream() {
			private byte[] bytes;
			private int pos;

			@Override
			public int read() {
				if (bytes == null) {
					bytes = answer(request.toString().trim()).getBytes();
				}
				return pos < bytes.length ? bytes[pos++] : -1;
			}
		};
		job.getCommand().run(answer, request);
	}

	/** The adapter's reply to one request, ending with its prompt. */
	private String answer(String request) {
		String[] parts = request.split(" ");
		int[] data = null;
		if (parts.length == 2 && "01".equals(parts[0])) {
			data = pid(Integer.parseInt(parts[1], 16));
		}
		if (data == null) {
			return "NO DATA\r\r>";
		}
		StringBuilder sb = new StringBuilder("41 " + parts[1]);
		for (int b : data) {
			sb.append(String.format(" %02X", b & 0xFF));
		}
		return sb.append("\r\r>").toString();
	}

	/** The data bytes of a mode 01 PID, encoded as the OBD-II standard defines them. */
	private int[] pid(int pid) {
		double s = (System.currentTimeMillis() - startTime) / 1000.0;
		int speed = (int) Math.round(50 + 30 * Math.sin(s / 20));
		switch (pid) {
		case 0x01: // monitor status: MIL off, no trouble codes
			return new int[] { 0, 0, 0, 0 };
		case 0x04: // engine load %
			return percent(20 + speed / 2.0);
		case 0x05: // coolant, warming up to 90 C
			return new int[] { (int) Math.min(90, 20 + s) + 40 };
		case 0x07: // long term fuel trim bank 1, +2.3 %
			return new int[] { (int) Math.round(2.3 * 128 / 100) + 128 };
		case 0x0A: // fuel pressure 300 kPa
			return new int[] { 300 / 3 };
		case 0x0B: // intake manifold pressure kPa
			return new int[] { 30 + speed / 2 };
		case 0x0D: // speed km/h
			return new int[] { speed };
		case 0x0E: // timing advance, degrees
			return new int[] { (10 + speed / 10 + 64) * 2 };
		case 0x0F: // intake air temperature C
			return new int[] { 25 + speed / 10 + 40 };
		case 0x10: // mass air flow, g/s * 100
			return word((int) Math.round((2 + speed * 0.2) * 100));
		case 0x11: // throttle position %
			return percent(10 + speed / 4.0);
		case 0x1F: // engine runtime, s
			return word((int) s);
		case 0x21: // distance with MIL on, km
			return word(0);
		case 0x23: // fuel rail pressure, kPa / 10
			return word(4000 / 10);
		case 0x2F: // fuel level %, falling slowly
			return percent(Math.max(5, 80 - s / 60));
		case 0x33: // barometric pressure kPa
			return new int[] { 101 };
		case 0x42: // control module voltage, mV
			return word(14100);
		case 0x44: // commanded equivalence ratio 1.0
			return word(32768);
		case 0x46: // ambient air temperature C
			return new int[] { 25 + 40 };
		case 0x51: // fuel type: gasoline
			return new int[] { 1 };
		case 0x5C: // engine oil temperature C
			return new int[] { (int) Math.min(100, 20 + s) + 40 };
		default:
			return null;
		}
	}

	private static int[] percent(double value) {
		return new int[] { (int) Math.round(value * 255 / 100) };
	}

	private static int[] word(int value) {
		return new int[] { value >> 8, value };
	}
}
