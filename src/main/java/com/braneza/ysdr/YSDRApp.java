package com.braneza.ysdr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ZalteZa.ZalteZaApp;

/**
 * The app's application: the framework's set-up, then the stored session.
 */
public class YSDRApp extends ZalteZaApp {

	@Override
	public void onCreate() {
		super.onCreate();
		SESSION.load(this);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The device's Android id, which needs no permission. */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
