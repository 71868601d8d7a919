// Stand-in for the Weibo client SDK: settings of the stand-in client (not part of the real SDK).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboClientSettings {
	/** Whether the client counts as installed on the device. */
	public static boolean installed = true;
	/** Share API level the installed client reports (10351 and up take multi-part messages). */
	public static int supportApi = 10351;
	/** errCode of every answer (WBConstants.ErrorCode). */
	public static int answerCode = WBConstants.ErrorCode.ERR_OK;
}
