/*
 * Sign-up request data that is persisted as a table row and mirrored to and from a flat JSON
 * object. Each field maps to a key of the same name.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "usersignupRequest")
public class usersignupRequest extends DataBaseModel {
	

	
	    @Column(name = "platform")
	    public String platform;
	    @Column(name = "mobile_phone")
	    public String mobile_phone;
	    @Column(name = "nickname")
	    public String nickname;
	    @Column(name = "fromTo")
	    public String fromTo;
	    @Column(name = "UUID")
	    public String UUID;
	    @Column(name = "verifycode")
	    public String verifycode;
	    @Column(name = "ver")
	    public int ver;
	    @Column(name = "avatar")
	    public String avatar;
	    @Column(name = "password")
	    public String password;

	    /**
	     * Does nothing on null input. Missing keys become an empty string for text fields and 0
	     * for ver, so an absent value cannot be told apart from an explicitly empty one.
	     */
	    public void fromJson(JSONObject jsonObject) throws JSONException
	    {
	        if (jsonObject == null)
	            return;

	        platform = jsonObject.optString("platform");
	        mobile_phone = jsonObject.optString("mobile_phone");
	        nickname = jsonObject.optString("nickname");
	        fromTo = jsonObject.optString("fromTo");
	        UUID = jsonObject.optString("UUID");
	        verifycode = jsonObject.optString("verifycode");
	        ver = jsonObject.optInt("ver");
	        avatar = jsonObject.optString("avatar");
	        password = jsonObject.optString("password");
	    }


	   
	    /**
	     * Writes every field with no nesting. org.json drops a key whose value is null, so unset
	     * string fields are left out of the output rather than sent as null.
	     */
	    public JSONObject toJson() throws JSONException
	    {
	        JSONObject localItemObject = new JSONObject();
	        localItemObject.put("platform", platform);
	        localItemObject.put("mobile_phone", mobile_phone);
	        localItemObject.put("nickname", nickname);
	        localItemObject.put("fromTo", fromTo);
	        localItemObject.put("UUID", UUID);
	        localItemObject.put("verifycode", verifycode);
	        // An int field, so it is always present and defaults to 0.
	        localItemObject.put("ver", ver);
	        localItemObject.put("avatar", avatar);
	        localItemObject.put("password", password);

	        return localItemObject;
	    }

}
