/*
 * Version-check request made of the client version string, the platform and a protocol ver number,
 * kept as a table row and mapped one-to-one onto JSON keys.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "versioncheckversionRequest")
public class versioncheckversionRequest extends DataBaseModel
{
    @Column(name = "clientversion")
    public String clientversion;
    @Column(name = "platform")
    public String platform;
    @Column(name = "ver")
    public int ver;
    
    /**
     * Null input is ignored. Absent strings become "" and an absent ver becomes 0.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject == null)
            return;
        
        clientversion = jsonObject.optString("clientversion");
        platform = jsonObject.optString("platform");
        ver = jsonObject.optInt("ver");
    }

    

   
    /**
     * String fields left null are not emitted, because org.json removes keys put with a null
     * value.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("clientversion", clientversion);
        localItemObject.put("platform", platform);
        localItemObject.put("ver", ver);
        
        return localItemObject;
    }
    
}
