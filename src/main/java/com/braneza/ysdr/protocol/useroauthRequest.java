/*
 * Carries a nested ACCOUNT plus platform, UUID and ver between JSON and this model, delegating the
 * account sub-object to ACCOUNT.fromJson and ACCOUNT.toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "useroauthRequest")
public class useroauthRequest extends DataBaseModel {
	@Column(name = "account")
	public ACCOUNT account;
	@Column(name = "platform")
	public String platform;
	@Column(name = "UUID")
	public String UUID;
	@Column(name = "ver")
	public int ver;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		// A fresh ACCOUNT is built on every non-null input and replaces the old one; when
		// "account" is missing its fromJson receives null.
		ACCOUNT account = new ACCOUNT();
		account.fromJson(jsonObject.optJSONObject("account"));
		this.account = account;
		platform = jsonObject.optString("platform");
		UUID = jsonObject.optString("UUID");
		ver = jsonObject.optInt("ver");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		// A null account produces no "account" key; the other three are put unconditionally.
		if ( null != this.account ){
			localItemObject.put("account", this.account.toJson());
		}
		localItemObject.put("platform", this.platform);
		localItemObject.put("UUID", this.UUID);
		localItemObject.put("ver", this.ver);
		return localItemObject;
	}
}
