package com.ZalteZa.Utils;

import android.net.Uri;

import com.braneza.ysdr.SESSION;

public class Utils {

	/** Adds the signed-in user's uid and sid to url as query parameters. */
	public static String addUidAndSessionToUrl(String url) {
		SESSION session = SESSION.getInstance();
		return Uri.parse(url).buildUpon().appendQueryParameter("uid", String.valueOf(session.uid))
				.appendQueryParameter("sid", session.sid == null ? "" : session.sid).build().toString();
	}
}
