/*
 * Carries the paging query for the fastest-speed ranking: the session's uid and sid, the protocol
 * ver, the page number and the page size. fromJson and toJson use one shared set of keys.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * by_no is the 1-based page number and count the page size.
 */
@Table(name = "rankingfastestSpeedRequest")
public class rankingfastestSpeedRequest extends DataBaseModel {
	@Column(name = "uid")
	public int uid;
	@Column(name = "sid")
	public String sid;
	@Column(name = "ver")
	public int ver;
	@Column(name = "by_no")
	public int by_no;
	@Column(name = "count")
	public int count;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		// optInt and optString supply 0 and an empty string for absent keys, so parsing never
		// fails on a partial object.
		uid = jsonObject.optInt("uid");
		sid = jsonObject.optString("sid");
		ver = jsonObject.optInt("ver");
		by_no = jsonObject.optInt("by_no");
		count = jsonObject.optInt("count");
	}

	/**
	 * The numeric fields are written even when 0, so an unset page still sends by_no 0 and count
	 * 0.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid", this.uid);
		localItemObject.put("sid", this.sid);
		localItemObject.put("ver", this.ver);
		localItemObject.put("by_no", this.by_no);
		localItemObject.put("count", this.count);
		return localItemObject;
	}
}
