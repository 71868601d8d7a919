/*
 * Builds the shared image display options at start-up, makes the plain set the image loader's
 * default, then starts the database. Every option set shows its placeholder while loading, for an
 * empty URI and on failure, and caches in memory and on disc; only the head set uses the avatar
 * picture.
 */
package com.ZalteZa;

import android.app.Application;

import com.external.activeandroid.ActiveAndroid;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.lorvotro.ysdr.R;

/**
 * The framework's application: sets up the image loader and the database, and holds the display
 * options the screens load images with.
 */
public class ZalteZaApp extends Application {

	public static DisplayImageOptions options;
	public static DisplayImageOptions options_head;
	public static DisplayImageOptions achievementOptions;
	public static DisplayImageOptions achievementDetailOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		options = imageOptions(R.drawable.default_image);
		options_head = imageOptions(R.drawable.e1_head);
		achievementOptions = imageOptions(R.drawable.default_image);
		achievementDetailOptions = imageOptions(R.drawable.default_image);
		// The loader must be initialised before any screen calls displayImage; options is built
		// first so it can serve as the default.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
		ActiveAndroid.initialize(this);
	}

	private static DisplayImageOptions imageOptions(int placeholder) {
		return new DisplayImageOptions.Builder().showStubImage(placeholder).showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder).cacheInMemory().cacheOnDisc().build();
	}
}
