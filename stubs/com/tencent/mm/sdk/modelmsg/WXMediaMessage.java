// Stand-in for the WeChat client SDK: a shared message (title, description, thumbnail, object).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	/** Largest thumbnail the client takes, in bytes. */
	public static final int THUMB_LIMIT = 32 * 1024;

	public interface IMediaObject {
		boolean checkArgs();
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		this.mediaObject = object;
	}

	public final void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	boolean checkArgs() {
		if (thumbData != null && thumbData.length > THUMB_LIMIT) {
			return false;
		}
		return mediaObject != null && mediaObject.checkArgs();
	}
}
