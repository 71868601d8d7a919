// Stand-in for the Weibo client SDK: a web page card in a shared message.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
	public String defaultText;

	@Override
	public boolean checkArgs() {
		return actionUrl != null && actionUrl.length() > 0;
	}
}
