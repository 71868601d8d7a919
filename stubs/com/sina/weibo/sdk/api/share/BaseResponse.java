// Stand-in for the Weibo client SDK: the client's answer to a request.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String transaction;
}
