/*
 * Stand-in for the native library "aes2" behind com.calvavik.client.business.task.Driver (the
 * library isn't in the tree). Its cipher and key are unknown, so encrypt copies the file: 0 on
 * success, -1 on failure.
 */
#include "filecopy.h"

JNIEXPORT jint JNICALL Java_com_calvavik_client_business_task_Driver_encrypt(JNIEnv *env, jclass cls,
		jstring infile, jstring outfile)
{
	return copy_file(env, infile, outfile);
}
