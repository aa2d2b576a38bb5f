package com.calvavik.client.framework.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.util.IOUtil;

/**
 * A server request whose reply is parsed into T. The result class is read from the subclass's
 * generic superclass (e.g. RequestGet&lt;TaskInfo&gt;) and made reflectively, so it may be
 * package-private. A request never returns null and never throws: a network failure gives an
 * unsuccessful result whose description tells the cause.
 */
public abstract class Request<T extends RequestResult> {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public abstract T request();

	public String getTag() {
		return getClass().getSimpleName();
	}

	/** A new, empty instance of the result class. */
	@SuppressWarnings("unchecked")
	protected T newResult() {
		Class<?> type = getClass();
		while (type != null && type != Request.class) {
			Type superType = type.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
				if (argument instanceof Class) {
					try {
						Constructor<?> constructor = ((Class<?>) argument).getDeclaredConstructor();
						constructor.setAccessible(true);
						return (T) constructor.newInstance();
					} catch (Exception e) {
						DebugLog.e(getTag(), "newResult()", e);
						break;
					}
				}
			}
			type = type.getSuperclass();
		}
		return (T) new RequestResult();
	}

	/**
	 * Sends the request and parses the reply into a new result. authorization is the value of the
	 * Authorization header, null for none.
	 */
	protected T execute(String method, String url, String contentType, byte[] body, String authorization) {
		T result = newResult();
		HttpURLConnection connection = null;
		try {
			DebugLog.d(getTag(), method + " " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in == null ? "" : readText(in);
			result.parse(text);
			result.setHttpStatusCode(status);
			DebugLog.d(getTag(), "-> " + status + " " + text);
		} catch (Exception e) {
			DebugLog.e(getTag(), "execute() " + url, e);
			result.setFailure(-1, String.valueOf(e.getMessage() == null ? e : e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	private static String readText(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtil.copy(in, out);
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
