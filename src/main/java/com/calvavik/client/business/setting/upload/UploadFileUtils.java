/*
 * Declares a final class that currently has no fields or methods.
 */
package com.calvavik.client.business.setting.upload;

public final class UploadFileUtils {
}
