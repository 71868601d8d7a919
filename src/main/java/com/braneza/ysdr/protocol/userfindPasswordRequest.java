/*
 * Carries mobile_phone, password, verifycode and ver between this column-annotated model and a
 * flat JSON object with the same keys, reading strings with optString and ver with optInt.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "userfindPasswordRequest")
public class userfindPasswordRequest extends DataBaseModel {
	@Column(name = "mobile_phone")
	public String mobile_phone;
	@Column(name = "password")
	public String password;
	@Column(name = "verifycode")
	public String verifycode;
	@Column(name = "ver")
	public int ver;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// Only null input is skipped; a present object overwrites all four fields, with an absent
		// key leaving "" for a string or 0 for ver.
		if ( null == jsonObject ){
			return;
		}
		mobile_phone = jsonObject.optString("mobile_phone");
		password = jsonObject.optString("password");
		verifycode = jsonObject.optString("verifycode");
		// optInt also parses a numeric string, so "ver":"2" gives 2.
		ver = jsonObject.optInt("ver");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("mobile_phone", this.mobile_phone);
		localItemObject.put("password", this.password);
		localItemObject.put("verifycode", this.verifycode);
		localItemObject.put("ver", this.ver);
		return localItemObject;
	}
}
