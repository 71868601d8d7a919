// Stand-in for the WeChat client SDK: a request the app sends to the client.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	/** True when the request is complete enough for the client to take it. */
	public abstract boolean checkArgs();
}
