// Stand-in for the Weibo client SDK: told when the user declines to download the client.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {
	void onCancel();
}
