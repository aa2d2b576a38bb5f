/*
 * Stand-in for the native library "frequency" behind com.calvavik.client.business.task.Frequency
 * (the library isn't in the tree). Its analysis and result codes are unknown; the caller takes 3 as
 * a pass. This stand-in only reads the WAV header: 3 when the file is a RIFF/WAVE whose "fmt "
 * chunk gives a sample rate, 0 when it is not, -1 when it can't be opened.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static unsigned long le32(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | ((unsigned long) p[2] << 16) | ((unsigned long) p[3] << 24);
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
	unsigned long rate = 0;
	if (fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
		/* Walks the chunks up to "fmt "; its bytes 4-7 hold the sample rate. */
		while (fread(chunk, 1, 8, f) == 8) {
			unsigned long size = le32(chunk + 4);
			if (!memcmp(chunk, "fmt ", 4)) {
				if (size >= 16 && fread(fmt, 1, 16, f) == 16) {
					rate = le32(fmt + 4);
				}
				break;
			}
			if (fseek(f, (long) (size + (size & 1)), SEEK_CUR) != 0) {
				break;
			}
		}
	}
	fclose(f);
	return rate > 0 ? 3 : 0;
}
