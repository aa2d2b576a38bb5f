/*
 * Stand-in for the native library "frequency" behind com.calvavik.client.business.task.Frequency
 * (the library isn't in the tree). Its analysis and result codes are unknown; the caller takes 3 as
 * a pass. This stand-in decides from the recording itself: 3 when the WAV's "data" chunk holds a
 * signal (a PCM sample, 8 or 16 bits, reaching 1% of full scale), 2 when the chunk is missing,
 * empty or silent, 0 when the file is not a RIFF/WAVE, -1 when it can't be opened.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static unsigned long le32(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | ((unsigned long) p[2] << 16) | ((unsigned long) p[3] << 24);
}

/* Whether one of the chunk's samples reaches 1% of full scale. */
static int has_signal(FILE *f, unsigned long size, int bits)
{
	unsigned char buf[4096];
	size_t n;
	while (size > 0 && (n = fread(buf, 1, size < sizeof buf ? size : sizeof buf, f)) > 0) {
		size -= n;
		for (size_t i = 0; i < n; i++) {
			long v;
			if (bits == 16) {
				if (i + 1 >= n) {
					break;
				}
				v = (short) (buf[i] | (buf[i + 1] << 8));
				i++;
				if (v < 0 ? -v * 100 >= 32768 : v * 100 >= 32768) {
					return 1;
				}
			} else {
				v = (long) buf[i] - 128;
				if (v < 0 ? -v * 100 >= 128 : v * 100 >= 128) {
					return 1;
				}
			}
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calvavik_client_business_task_Frequency_freqdetect(JNIEnv *env, jclass cls,
		jstring filepath)
{
	const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, filepath, path);
	if (!f) {
		return -1;
	}
	unsigned char head[12], chunk[8], fmt[16];
	int result = 0, bits = 16;
	if (fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
		/* Walks the chunks: "fmt " gives the sample size (its bytes 14-15), "data" the samples. */
		result = 2;
		while (fread(chunk, 1, 8, f) == 8) {
			unsigned long size = le32(chunk + 4);
			if (!memcmp(chunk, "data", 4)) {
				result = has_signal(f, size, bits) ? 3 : 2;
				break;
			}
			if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
				bits = fmt[14] | (fmt[15] << 8);
				size -= 16;
			}
			if (fseek(f, (long) (size + (size & 1)), SEEK_CUR) != 0) {
				break;
			}
		}
	}
	fclose(f);
	return result;
}
