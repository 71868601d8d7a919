// Stand-in for the Weibo client SDK: the app's handle on the installed client.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	boolean checkEnvironment(boolean showDownloadDialog);

	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean isWeiboAppSupportAPI();

	int getWeiboAppSupportAPI();

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	boolean sendRequest(BaseRequest request);

	boolean handleWeiboRequest(Intent intent, IWeiboHandler.Request handler);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
