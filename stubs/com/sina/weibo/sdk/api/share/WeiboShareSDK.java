// Stand-in for the Weibo client SDK: makes the IWeiboShareAPI. The stand-in client answers each
// sent request at once by starting <package>.wxapi.WXEntryActivity with the answer in the extras.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {
	public static final String EXTRA_ERR_CODE = "weiboclient_errCode";
	public static final String EXTRA_TRANSACTION = "weiboclient_transaction";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new ClientAPI(context, appKey);
	}

	private static class ClientAPI implements IWeiboShareAPI {
		private final Context context;
		private final String appKey;
		private boolean registered;
		private IWeiboDownloadListener downloadListener;

		ClientAPI(Context context, String appKey) {
			this.context = context;
			this.appKey = appKey;
		}

		@Override
		public boolean checkEnvironment(boolean showDownloadDialog) {
			if (WeiboClientSettings.installed) {
				return isWeiboAppSupportAPI();
			}
			if (showDownloadDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
				// The dialog has only a button that cancels it, so the download listener hears
				// every dismissal; the real SDK's dialog also has a button that downloads the
				// client.
				new AlertDialog.Builder(context)
						.setMessage("未安装微博客户端")
						.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (downloadListener != null) {
									downloadListener.onCancel();
								}
							}
						})
						.show();
			}
			return false;
		}

		@Override
		public boolean registerApp() {
			registered = WeiboClientSettings.installed && appKey != null;
			return registered;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			return WeiboClientSettings.installed;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return getWeiboAppSupportAPI() > 0;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return WeiboClientSettings.installed ? WeiboClientSettings.supportApi : -1;
		}

		@Override
		public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			downloadListener = listener;
		}

		@Override
		public boolean sendRequest(BaseRequest request) {
			if (!WeiboClientSettings.installed || !registered || request == null || !request.checkArgs()) {
				return false;
			}
			if (request instanceof SendMultiMessageToWeiboRequest && getWeiboAppSupportAPI() < 10351) {
				return false;
			}
			// Unlike the real SDK, which opens the Weibo client so the user can edit and send the
			// share, no client screen appears here: the answer carries the fixed
			// WeiboClientSettings.answerCode.
			Intent answer = new Intent();
			answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			answer.putExtra(EXTRA_ERR_CODE, WeiboClientSettings.answerCode);
			answer.putExtra(EXTRA_TRANSACTION, request.transaction);
			context.startActivity(answer);
			return true;
		}

		@Override
		public boolean handleWeiboRequest(Intent intent, IWeiboHandler.Request handler) {
			// The stand-in client never sends the app a request of its own: nothing to hand on.
			return false;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResponse(resp);
			return true;
		}
	}
}
