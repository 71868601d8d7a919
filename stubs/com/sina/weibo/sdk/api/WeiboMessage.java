// Stand-in for the Weibo client SDK: a message with one object (older clients).
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public BaseMediaObject mediaObject;

	public boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs();
	}
}
