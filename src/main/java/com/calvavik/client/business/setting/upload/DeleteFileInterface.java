/*
 * Declares a package-private callback interface whose single method, updataView, asks an
 * implementer to refresh its view.
 */
package com.calvavik.client.business.setting.upload;

interface DeleteFileInterface {
	public void updataView();
}
