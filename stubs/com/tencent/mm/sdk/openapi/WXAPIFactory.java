// Stand-in for the WeChat client SDK: makes the IWXAPI. The stand-in client answers each sent
// request at once by starting <package>.wxapi.WXEntryActivity with the answer in the extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

/**
 * sendReq returns false until registerApp has succeeded, then packs the request's type,
 * transaction, WXClientSettings.answerCode and, for sign-in, its state plus a fresh code when
 * answerCode is ERR_OK into extras; handleIntent rebuilds a SendAuth or SendMessageToWX answer
 * from them for onResp. checkSignature is ignored here.
 */
public class WXAPIFactory {
	public static final String EXTRA_TYPE = "wxclient_type";
	public static final String EXTRA_ERR_CODE = "wxclient_errCode";
	public static final String EXTRA_TRANSACTION = "wxclient_transaction";
	public static final String EXTRA_CODE = "wxclient_code";
	public static final String EXTRA_STATE = "wxclient_state";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new ClientAPI(context, appId);
	}

	private static class ClientAPI implements IWXAPI {
		private final Context context;
		private String appId;
		private boolean registered;

		ClientAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String id) {
			if (id != null) {
				appId = id;
			}
			registered = WXClientSettings.installed && appId != null;
			return registered;
		}

		@Override
		public boolean isWXAppInstalled() {
			return WXClientSettings.installed;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!WXClientSettings.installed || !registered || req == null || !req.checkArgs()) {
				return false;
			}
			int type = req.getType();
			int errCode = WXClientSettings.answerCode;
			Intent answer = new Intent();
			answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			answer.putExtra(EXTRA_TYPE, type);
			answer.putExtra(EXTRA_ERR_CODE, errCode);
			answer.putExtra(EXTRA_TRANSACTION, req.transaction);
			if (type == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Req auth = (SendAuth.Req) req;
				answer.putExtra(EXTRA_STATE, auth.state);
				if (errCode == BaseResp.ErrCode.ERR_OK) {
					answer.putExtra(EXTRA_CODE, "wxcode-" + WXClientSettings.userTag + "-" + UUID.randomUUID());
				}
			}
			context.startActivity(answer);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
				return false;
			}
			BaseResp resp;
			int type = intent.getIntExtra(EXTRA_TYPE, 0);
			if (type == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_CODE);
				auth.state = intent.getStringExtra(EXTRA_STATE);
				resp = auth;
			} else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_SENT_FAILED);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
