// Stand-in for the WeChat client SDK: the client's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public static final class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_SENT_FAILED = -3;
		public static final int ERR_AUTH_DENIED = -4;

		private ErrCode() {
		}
	}

	public int errCode;
	public String transaction;

	public abstract int getType();
}
