/*
 * Maps one account record between a database table row and a flat JSON object. fromJson and toJson
 * use the same five keys, so passing a toJson result back to fromJson restores the same values.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ACCOUNT")
public class ACCOUNT extends DataBaseModel{

	@Column(name = "platform")
	public long platform;

	@Column(name = "expires")
	public String expires;

	@Column(name = "user_id")
	public String user_id;

	@Column(name = "auth_token")
	public String auth_token;

	@Column(name = "auth_key")
	public String auth_key;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			// Absent keys do not throw: optLong yields 0 and optString yields an empty string, so
			// every String field is non-null after a parse.
			platform = jsonObject.optLong("platform");
			expires = jsonObject.optString("expires");
			user_id = jsonObject.optString("user_id");
			auth_token = jsonObject.optString("auth_token");
			auth_key = jsonObject.optString("auth_key");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("platform",platform);
		localItemObject.put("expires",expires);
		localItemObject.put("user_id",user_id);
		localItemObject.put("auth_token",auth_token);
		localItemObject.put("auth_key",auth_key);

		return localItemObject;
	}
}
