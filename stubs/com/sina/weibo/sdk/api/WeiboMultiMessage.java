// Stand-in for the Weibo client SDK: a message with text, image and one more object.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public BaseMediaObject mediaObject;

	public boolean checkArgs() {
		if (textObject == null && imageObject == null && mediaObject == null) {
			return false;
		}
		return (textObject == null || textObject.checkArgs())
				&& (imageObject == null || imageObject.checkArgs())
				&& (mediaObject == null || mediaObject.checkArgs());
	}
}
