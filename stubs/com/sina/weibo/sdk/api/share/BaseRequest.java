// Stand-in for the Weibo client SDK: a request the app sends to the client.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
	public String transaction;

	public abstract boolean checkArgs();
}
