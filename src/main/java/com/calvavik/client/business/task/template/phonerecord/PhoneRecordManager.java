/*
 * Turns a raw PCM recording into an encrypted WAV-style file. It measures the PCM length, writes
 * the metadata file's bytes into the source file, encrypts the source into a sibling .tmp file,
 * then writes a WAV header followed by the encrypted bytes to the destination. Each stage catches
 * and logs its own errors and carries on, so a failure leaves a partial or empty output instead of
 * throwing.
 */
package com.calvavik.client.business.task.template.phonerecord;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.task.Encryption;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhoneRecordManager {
	private static final String TAG = PhoneRecordManager.class.getSimpleName();

	public static void convertPCM2WAVAndEncode(File src, File metaFileData,
			File desc, int samplerate, int bits, int channel) {
		int size = 0;
		int datasize = 0;
		FileInputStream pcmInputStream = null;
		try {
			pcmInputStream = new FileInputStream(src);
			// The length is read before the metadata is written into src, so the header sizes come
			// from the original PCM bytes alone; the size stays 0 if opening fails.
			size = (int) pcmInputStream.getChannel().size();
			// The RIFF chunk size is the data length plus the 36 header bytes that follow that
			// field, e.g. 1000 PCM bytes give 1036.
			datasize = size + 36;
		} catch (Exception e) {
			DebugLog.e(TAG, "convertPCM2WAV()", e);
		} finally {
			if (pcmInputStream != null) {
				try {
					pcmInputStream.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "convertPCM2WAV()", e);
				}
			}
		}

		try {
			byte[] metaD = IOUtil.readByteFile(metaFileData);

			if (metaD != null) {
				IOUtil.writeFile(src, metaD, true);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "convertPCM2WAV()", e);
		}
		// pcm 加密再tmp文件中
		File tmp = new File(src.getAbsolutePath() + ".tmp");
		Encryption.encrypt(src.getAbsolutePath(), tmp.getAbsolutePath());

		// WAV header followed by the encrypted tmp data
		FileInputStream tmpInputStream = null;
		FileOutputStream desOutputStream = null;
		try {
			tmpInputStream = new FileInputStream(tmp);
			desOutputStream = new FileOutputStream(desc);
			byte[] header = AudioManager.getWAVHeader(size, datasize,
					samplerate, bits, channel);

			desOutputStream.write(header);
			{
				byte[] buf = new byte[1024];
				int len;
				while ((len = tmpInputStream.read(buf)) != -1) {
					desOutputStream.write(buf, 0, len);
				}
			}

		} catch (Exception e) {
			DebugLog.e(TAG, "convertPCM2WAV()", e);
		} finally {
			if (tmpInputStream != null) {
				try {
					tmpInputStream.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "convertPCM2WAV()", e);
				}
			}
			if (desOutputStream != null) {
				try {
					desOutputStream.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "convertPCM2WAV()", e);
				}
			}

			// This runs in finally, so deletion of the encrypted intermediate is attempted even
			// when the copy fails.
			tmp.delete();
		}
	}
}
