// Stand-in for the Weibo client SDK: receivers of the client's requests and answers.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Request {
		void onRequest(BaseRequest request);
	}

	interface Response {
		void onResponse(BaseResponse response);
	}
}
