/*
 * Converts succeed, error_code, a nested USER and error_desc between JSON and this model, passing
 * the user sub-object through USER.fromJson and USER.toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "userinfoResponse")
public class userinfoResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "user")
	public USER user;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		// Every non-null input replaces the previous user with a new USER, including input without
		// a "user" object, which hands USER.fromJson a null.
		USER user = new USER();
		user.fromJson(jsonObject.optJSONObject("user"));
		this.user = user;
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		// A null user is left out of the output rather than written as null.
		if ( null != this.user ){
			localItemObject.put("user", this.user.toJson());
		}
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
