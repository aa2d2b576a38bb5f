package com.calvavik.client.framework.upload;

import com.calvavik.client.framework.net.RequestResult;

/**
 * The server's answer to the registration of an uploaded file.
 */
public class UploadResult extends RequestResult {

	private static final long serialVersionUID = -2207365301532740585L;
}
