/*
 * Maps one user profile between a database row and JSON. The avatar is nested as a PHOTO, read and
 * written through that class's methods, and the other ten fields are flat scalars.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "USER")
public class USER extends DataBaseModel{

	/**
	 * The column is unique and carries the table prefix; the JSON key is "id".
	 */
	@Column(name = "USER_id", unique = true)
	public int id;

	@Column(name = "mobile_phone")
	public String mobile_phone;

	@Column(name = "nickname")
	public String nickname;

	@Column(name = "bind_mobile_phone")
	public int bind_mobile_phone;

	@Column(name = "fastest_speed")
	public int fastest_speed;

	@Column(name = "score")
	public int score;

	@Column(name = "achievement_num")
	public int achievement_num;

	@Column(name = "avatar")
	public PHOTO avatar;

	@Column(name = "ranking")
	public int ranking;

	@Column(name = "challenge_num")
	public int challenge_num;

	@Column(name = "associated_address")
	public int associated_address;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			id = jsonObject.optInt("id");
			// mobile_phone is kept as a string, so leading zeros and any formatting pass through
			// unchanged.
			mobile_phone = jsonObject.optString("mobile_phone");
			nickname = jsonObject.optString("nickname");
			// bind_mobile_phone and associated_address are ints read with a default of 0, so a
			// missing key reads the same as a zero sent in the payload.
			bind_mobile_phone = jsonObject.optInt("bind_mobile_phone");
			fastest_speed = jsonObject.optInt("fastest_speed");
			score = jsonObject.optInt("score");
			achievement_num = jsonObject.optInt("achievement_num");

			// avatar is replaced by a new PHOTO on each parse, even without an "avatar" key, so it
			// is non-null after any fromJson call on a non-null object.
			PHOTO avatar = new PHOTO();
			avatar.fromJson(jsonObject.optJSONObject("avatar"));
			this.avatar= avatar;

			ranking = jsonObject.optInt("ranking");
			challenge_num = jsonObject.optInt("challenge_num");
			associated_address = jsonObject.optInt("associated_address");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id",id);
		localItemObject.put("mobile_phone",mobile_phone);
		localItemObject.put("nickname",nickname);
		localItemObject.put("bind_mobile_phone",bind_mobile_phone);
		localItemObject.put("fastest_speed",fastest_speed);
		localItemObject.put("score",score);
		localItemObject.put("achievement_num",achievement_num);
		if( avatar != null){localItemObject.put("avatar", avatar.toJson());}
		localItemObject.put("ranking",ranking);
		localItemObject.put("challenge_num",challenge_num);
		localItemObject.put("associated_address",associated_address);

		return localItemObject;
	}
}
