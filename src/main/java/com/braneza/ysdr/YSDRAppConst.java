package com.braneza.ysdr;

import android.os.Environment;

/**
 * File locations, file names and outside-service settings of the app.
 */
public class YSDRAppConst {

	/**
	 * The app's folder on storage; callers create its img/ and voice/ folders as needed. Setting:
	 * system property ysdr.filepath.
	 */
	public static String FILEPATH = defaultFilePath();

	/**
	 * Base of the WeChat sign-in token service (GET /sns/oauth2/access_token). Setting: system
	 * property ysdr.wxtoken; by default the server stand-in on this machine.
	 */
	public static String WX_TOKEN_BASE = System.getProperty("ysdr.wxtoken", "http://127.0.0.1:8765");

	/**
	 * Upload credential for the voice files' storage service, to be replaced by a token issued
	 * for the app's own account; the upload library answers this one with "invalid token".
	 */
	private static final String QINIU_UPLOAD_TOKEN = "YOUR_QINIU_UPLOAD_TOKEN";

	private static long lastTime;

	private static String defaultFilePath() {
		String path = System.getProperty("ysdr.filepath");
		if (path != null) {
			return path;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ysdr";
	}

	/**
	 * Current time in milliseconds, moved on by one when a name was already made in the same
	 * millisecond, so every name differs.
	 */
	private static synchronized long uniqueTime() {
		long time = System.currentTimeMillis();
		if (time <= lastTime) {
			time = lastTime + 1;
		}
		lastTime = time;
		return time;
	}

	/** A new image file name, starting with "/". */
	public static String imageName() {
		return "/" + uniqueTime() + ".jpg";
	}

	/** A new raw recording (PCM) file name. */
	public static String VoiceName() {
		return uniqueTime() + ".pcm";
	}

	/** A new AMR file name. */
	public static String AMRName() {
		return uniqueTime() + ".amr";
	}

	public static String getQiNiuToken() {
		return QINIU_UPLOAD_TOKEN;
	}
}
