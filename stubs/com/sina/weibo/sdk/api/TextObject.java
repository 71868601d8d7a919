// Stand-in for the Weibo client SDK: plain text in a shared message.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
	public String text;

	@Override
	public boolean checkArgs() {
		return text != null && text.length() > 0;
	}
}
