/*
 * Request for a verification code: a phone number, a version number and a code type, stored as a
 * row and converted to and from JSON with identical key names.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "userverifycodeRequest")
public class userverifycodeRequest extends DataBaseModel
{
    @Column(name = "mobile_phone")
    public String mobile_phone;
    @Column(name = "ver")
    public int ver;
    @Column(name = "verifycode_type")
    public long verifycode_type;
    
    /**
     * Does nothing on null. A missing key yields "" for mobile_phone and 0 for ver and
     * verifycode_type.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject == null)
            return;
        
        mobile_phone = jsonObject.optString("mobile_phone");
        ver = jsonObject.optInt("ver");
        verifycode_type = jsonObject.optLong("verifycode_type");
    }

    
  
    /**
     * A null mobile_phone is omitted by JSONObject.put. The numeric fields are always written.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("mobile_phone", mobile_phone);
        localItemObject.put("ver", ver);
        localItemObject.put("verifycode_type", verifycode_type);
        
        return localItemObject;
    }
    
}
