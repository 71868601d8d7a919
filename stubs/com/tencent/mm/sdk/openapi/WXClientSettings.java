// Stand-in for the WeChat client SDK: settings of the stand-in client (not part of the real SDK).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXClientSettings {
	/** Whether the client counts as installed on the device. */
	public static boolean installed = true;
	/** errCode of every answer (BaseResp.ErrCode). */
	public static int answerCode = BaseResp.ErrCode.ERR_OK;
	/** The signed-in client user; a sign-in code is "wxcode-" + userTag + "-" + uuid. */
	public static String userTag = "demo";
}
