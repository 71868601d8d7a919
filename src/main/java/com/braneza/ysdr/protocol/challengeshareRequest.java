/*
 * Carries the parameters of a challenge share request as a database row and as JSON; fromJson and
 * toJson use the same six keys.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengeshareRequest")
public class challengeshareRequest extends DataBaseModel{

	/**
     *   题目ID
     **/
	@Column(name = "topic")
	public int topic;

	/**
     *   用户ID
     **/
	@Column(name = "uid")
	public int uid;

	/**
     *   登录会话ID
     **/
	@Column(name = "sid")
	public String sid;

	/**
     *   是否获得成就
     **/
	@Column(name = "achievement")
	public int achievement;

	/**
     *   分享渠道
     **/
	@Column(name = "share_type")
	public long share_type;

	/**
     *   接口版本号
     **/
	@Column(name = "ver")
	public int ver;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			topic = jsonObject.optInt("topic");
			uid = jsonObject.optInt("uid");
			sid = jsonObject.optString("sid");
			// achievement is an int flag, 0 when the key is absent.
			achievement = jsonObject.optInt("achievement");
			// share_type is read as a long, so int channel codes widen into it without a cast;
			// when absent it is 0.
			share_type = jsonObject.optLong("share_type");
			ver = jsonObject.optInt("ver");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("topic",topic);
		localItemObject.put("uid",uid);
		// sid is written as given. On an unparsed instance with a null sid the key is dropped,
		// because JSONObject.put with a null value removes the mapping.
		localItemObject.put("sid",sid);
		localItemObject.put("achievement",achievement);
		localItemObject.put("share_type",share_type);
		localItemObject.put("ver",ver);

		return localItemObject;
	}
}
