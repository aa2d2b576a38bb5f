/*
 * Shared by the aes and aes2 stand-ins: copies a file. The real libraries' cipher and key are not
 * in the tree, so those stand-ins encrypt and decrypt by copying.
 */
#include <jni.h>
#include <stdio.h>

/* Copies infile to outfile; 0 on success, -1 when either can't be opened or written. */
static jint copy_file(JNIEnv *env, jstring infile, jstring outfile)
{
	const char *in = (*env)->GetStringUTFChars(env, infile, NULL);
	const char *out = (*env)->GetStringUTFChars(env, outfile, NULL);
	jint result = -1;
	FILE *src = fopen(in, "rb");
	FILE *dst = src ? fopen(out, "wb") : NULL;
	if (src && dst) {
		char buf[8192];
		size_t n;
		result = 0;
		while ((n = fread(buf, 1, sizeof buf, src)) > 0) {
			if (fwrite(buf, 1, n, dst) != n) {
				result = -1;
				break;
			}
		}
		if (ferror(src)) {
			result = -1;
		}
	}
	if (dst && fclose(dst) != 0) {
		result = -1;
	}
	if (src) {
		fclose(src);
	}
	(*env)->ReleaseStringUTFChars(env, infile, in);
	(*env)->ReleaseStringUTFChars(env, outfile, out);
	return result;
}
