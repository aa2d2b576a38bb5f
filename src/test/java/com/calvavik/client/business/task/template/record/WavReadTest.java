/*
 * Plain JUnit tests of WavRead's recording check. check() synthesises a 44.1 kHz mono signal: a
 * head of background, a 440 Hz tone and a 0.8 s tail, with optional 100 Hz noise and clipped
 * samples. isright() writes the signal as a wav file and runs Isright with fixed thresholds,
 * returning its code. Each case varies one parameter to reach one code.
 */
package com.calvavik.client.business.task.template.record;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvavik.client.base.audio.AudioManager;

/** WavRead's checks with the thresholds of task 101 (plain JUnit: no Android in WavRead). */
public class WavReadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * head seconds of background (amplitude noise), speech seconds of a 440 Hz tone, 0.8 s of
	 * background; every clipEvery-th speech sample at full scale.
	 */
	private int check(double head, double speech, int amplitude, int noise, int clipEvery) throws Exception {
		int rate = 44100;
		// Length in samples, e.g. 0.6 + 1.0 + 0.8 = 2.4 s gives 105840 samples.
		short[] pcm = new short[(int) ((head + speech + 0.8) * rate)];
		for (int i = 0; i < pcm.length; i++) {
			boolean voiced = i >= head * rate && i < (head + speech) * rate;
			double s = noise * Math.sin(2 * Math.PI * 100 * i / rate)
					+ (voiced ? amplitude * Math.sin(2 * Math.PI * 440 * i / rate) : 0);
			// The mix is clamped to the short range before the cast; with clipEvery 50, every 50th
			// voiced sample is Short.MAX_VALUE.
			pcm[i] = voiced && clipEvery > 0 && i % clipEvery == 0 ? Short.MAX_VALUE : (short) Math.max(-32768, Math.min(32767, s));
		}
		return isright(pcm);
	}

	private int isright(short[] pcm) throws Exception {
		// Samples go little-endian after a header whose data size is pcm.length * 2 bytes and
		// whose second size field is that plus 36.
		ByteBuffer data = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		data.asShortBuffer().put(pcm);
		File wav = folder.newFile();
		Files.write(wav.toPath(), AudioManager.getWAVHeader(pcm.length * 2, pcm.length * 2 + 36, 44100, 16, 1));
		Files.write(wav.toPath(), data.array(), java.nio.file.StandardOpenOption.APPEND);
		WavRead reader = new WavRead(wav.getPath());
		assertTrue(reader.isSuccess());
		return reader.Isright(0.2, 0.5, 0.5, 3.0, 3.0, 400, 1000, 20000, 0.01);
	}

	@Test
	public void recordingsPassOrFailByTheTasksThresholds() throws Exception {
		assertEquals(WavRead.OK, check(0.6, 1.0, 8000, 0, 0));
		assertEquals(WavRead.NO_SPEECH, check(0.6, 1.0, 0, 0, 0));
		assertEquals(WavRead.MUTE_TOO_LONG, check(3.5, 1.0, 8000, 0, 0));
		assertEquals(WavRead.MUTE_TOO_SHORT, check(0.3, 1.0, 8000, 0, 0));
		assertEquals(WavRead.TOO_QUIET, check(0.6, 1.0, 1000, 0, 0));
		assertEquals(WavRead.TOO_LOUD, check(0.6, 1.0, 30000, 0, 0));
		assertEquals(WavRead.CLIPPED, check(0.6, 1.0, 8000, 0, 50));
		assertEquals(WavRead.NOISY, check(0.6, 1.0, 8000, 424, 0));
	}

	@Test
	public void aClickInTheIgnoredStartIsNoSpeechAndABrokenFileIsNoWav() throws Exception {
		// A 0.05 s click at 20000 before the speech still passes, so the check ignores the very
		// start. A header claiming 88200 data bytes with no data behind it fails to read.
		short[] pcm = new short[(int) (2.4 * 44100)];
		for (int i = 0; i < pcm.length; i++) {
			boolean click = i < 0.05 * 44100;
			boolean voiced = i >= 0.6 * 44100 && i < 1.6 * 44100;
			pcm[i] = (short) (click ? 20000 : voiced ? 8000 * Math.sin(2 * Math.PI * 440 * i / 44100) : 0);
		}
		assertEquals(WavRead.OK, isright(pcm));

		File broken = folder.newFile();
		Files.write(broken.toPath(), AudioManager.getWAVHeader(88200, 88236, 44100, 16, 1));
		assertFalse(new WavRead(broken.getPath()).isSuccess());
	}
}
