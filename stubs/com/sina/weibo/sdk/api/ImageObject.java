// Stand-in for the Weibo client SDK: an image in a shared message.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {
	public byte[] imageData;

	public final void setImageObject(Bitmap bitmap) {
		imageData = jpeg(bitmap);
	}

	@Override
	public boolean checkArgs() {
		return imageData != null && imageData.length > 0;
	}
}
