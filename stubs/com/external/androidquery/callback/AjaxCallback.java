/*
 * Stand-in for the Android-Query (AQuery) callback: holds one request (url, result type,
 * parameters, method), runs it off the main thread over HttpURLConnection and answers on the main
 * thread through callback(url, result, status). Parameters go as a form POST; a java.io.File value
 * makes the request multipart with that file as a part. A failure answers with a null result.
 */
package com.external.androidquery.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class AjaxCallback<T> {

	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	private String url;
	private Class<T> type;
	private Map<String, ?> params;
	private int method = METHOD_POST;
	private AjaxStatus status;
	public String result;

	public AjaxCallback<T> url(String url) {
		this.url = url;
		return this;
	}

	public AjaxCallback<T> type(Class<T> type) {
		this.type = type;
		return this;
	}

	public AjaxCallback<T> params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	public AjaxCallback<T> method(int method) {
		this.method = method;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public Class<T> getType() {
		return type;
	}

	public Map<String, ?> getParams() {
		return params;
	}

	public AjaxStatus getStatus() {
		return status;
	}

	/** Called on the main thread with the parsed result, or null when the request failed. */
	public void callback(String url, T object, AjaxStatus status) {
	}

	/** Runs the request to getUrl() on a worker thread and answers on the main thread. */
	public void async(Context context) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				T object = null;
				AjaxStatus answer;
				try {
					HttpURLConnection conn = open();
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					result = in == null ? "" : new String(readAll(in), "UTF-8");
					conn.disconnect();
					answer = new AjaxStatus(code, conn.getResponseMessage());
					if (code < 400) {
						object = convert(result);
					}
				} catch (Exception e) {
					answer = new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error", e.toString());
				}
				final T reply = object;
				final AjaxStatus replyStatus = answer;
				main.post(new Runnable() {
					public void run() {
						status = replyStatus;
						callback(url, reply, replyStatus);
					}
				});
			}
		}).start();
	}

	private HttpURLConnection open() throws IOException {
		boolean multipart = false;
		if (params != null) {
			for (Object value : params.values()) {
				multipart |= value instanceof File;
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (method == METHOD_GET || params == null) {
			return conn;
		}
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		if (multipart) {
			String boundary = "----" + UUID.randomUUID();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
				if (e.getValue() instanceof File) {
					File file = (File) e.getValue();
					out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					out.write(readAll(new FileInputStream(file)));
				} else {
					out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
							+ e.getValue()).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		} else {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		return conn;
	}

	@SuppressWarnings("unchecked")
	private T convert(String text) throws Exception {
		if (type == null || type == String.class) {
			return (T) text;
		}
		if (type == JSONObject.class) {
			return (T) new JSONObject(text);
		}
		// Only String and JSONObject results are converted in this stub, unlike AQuery, which also
		// gives types such as JSONArray, byte[] and Bitmap. Any other type throws here, and
		// async() then answers with a null result and NETWORK_ERROR even when the HTTP request
		// succeeded.
		throw new IllegalArgumentException("unsupported type " + type);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
