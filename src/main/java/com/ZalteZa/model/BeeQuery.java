package com.ZalteZa.model;

import android.content.Context;

import com.external.androidquery.callback.AjaxCallback;

/**
 * Sends a model's request: a path is joined to the server base, an absolute URL goes as it is. In
 * the mock environment the request goes to MockServer instead of the network.
 */
public class BeeQuery {

	/** Setting: the game server's base URL (system property ysdr.server). */
	public static String serverBase = System.getProperty("ysdr.server", "http://127.0.0.1:8765");

	/** Setting: the mock environment (system property ysdr.mock), off by default. */
	public static boolean mock = Boolean.getBoolean("ysdr.mock");

	public static <T> void ajax(Context context, AjaxCallback<T> cb) {
		if (mock) {
			MockServer.ajax(cb);
			return;
		}
		String url = cb.getUrl();
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			cb.url(serverBase + url);
		}
		cb.async(context);
	}
}
