// Stand-in for the Weibo client SDK: share request with a one-object message.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;

	@Override
	public boolean checkArgs() {
		return message != null && message.checkArgs();
	}
}
