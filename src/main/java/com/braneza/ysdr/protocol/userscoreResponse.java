/*
 * Maps succeed, error_code, the two scores usable_score and totle_score, describe and error_desc
 * between this model and a flat JSON object, each key spelled as its field.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "userscoreResponse")
public class userscoreResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "usable_score")
	public int usable_score;
	@Column(name = "totle_score")
	public int totle_score;
	@Column(name = "describe")
	public String describe;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		// Both scores are read with optInt, so an absent or non-numeric value gives 0, and a
		// numeric string such as "120" gives 120.
		usable_score = jsonObject.optInt("usable_score");
		totle_score = jsonObject.optInt("totle_score");
		describe = jsonObject.optString("describe");
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		localItemObject.put("usable_score", this.usable_score);
		localItemObject.put("totle_score", this.totle_score);
		// describe and error_desc are omitted from the output when null; the four numbers are
		// always present.
		localItemObject.put("describe", this.describe);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
