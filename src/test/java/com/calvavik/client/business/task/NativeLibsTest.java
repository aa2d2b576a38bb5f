package com.calvavik.client.business.task;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native stand-ins (stubs/native) build, load and answer through the app's JNI classes.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nativesLoadAndWork() throws Exception {
		ByteBuffer wav = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(40).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(4).putInt(0x01020304);
		File in = tmp.newFile("a.wav");
		Files.write(in.toPath(), wav.array());
		File enc = new File(tmp.getRoot(), "a.wav.enc");
		File dec = new File(tmp.getRoot(), "b.wav");

		assertEquals(0, Driver.encrypt(in.getPath(), enc.getPath()));
		assertEquals(0, Encryption.encrypt(in.getPath(), enc.getPath()));
		assertEquals(0, Encryption.decrypt(enc.getPath(), dec.getPath()));
		assertArrayEquals(wav.array(), Files.readAllBytes(dec.toPath()));
		assertEquals(-1, Driver.encrypt(new File(tmp.getRoot(), "none").getPath(), enc.getPath()));

		assertEquals(3, Frequency.freqdetect(enc.getPath()));
		assertEquals(0, Frequency.freqdetect(tmp.newFile("empty.wav").getPath()));
	}
}
