/*
 * Reads a reply object's sid, level, success flag, error code and text, tips list and user from
 * JSON, and writes them back out with toJson; the Table and Column annotations map the scalar and
 * nested fields to a database table through DataBaseModel. Nested LEVEL, TIPS and USER objects
 * parse and write themselves through their own fromJson and toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "useroauthResponse")
public class useroauthResponse extends DataBaseModel
{
    @Column(name = "sid")
    public String sid;
    @Column(name = "level")
    public LEVEL level;
    @Column(name = "succeed")
    public int succeed;
    @Column(name = "error_code")
    public long error_code;
    @Column(name = "user")
    public USER user;
    @Column(name = "error_desc")
    public String error_desc;

    /**
     * Not a column. fromJson appends to this list without clearing it, so parsing twice into one
     * object repeats every tip.
     */
    public ArrayList<TIPS> tips=new ArrayList<TIPS>();



    public void fromJson(JSONObject jsonObject) throws JSONException
    {

        if (jsonObject == null)
            return;


        sid = jsonObject.optString("sid");

        // level and user are always replaced by fresh objects, even when the reply lacks these
        // keys; optJSONObject then hands null on to their fromJson.
        JSONObject levelObject = jsonObject.optJSONObject("level");
        LEVEL level = new LEVEL();
        level.fromJson(levelObject);
        this.level = level;

        succeed = jsonObject.optInt("succeed");

        error_code = jsonObject.optLong("error_code");

        JSONArray tipsArray = jsonObject.optJSONArray("tips");

        if(tipsArray!=null){
            for(int i=0 ; i< tipsArray.length();i++){
                // getJSONObject throws JSONException when an entry is not an object, leaving tips
                // partly filled and user and error_desc unread.
                JSONObject tipsObject = tipsArray.getJSONObject(i);

                TIPS tips = new TIPS();
                tips.fromJson(tipsObject);

                this.tips.add(tips);
            }

        }

        JSONObject userObject = jsonObject.optJSONObject("user");
        USER user = new USER();
        user.fromJson(userObject);
        this.user = user;

        error_desc = jsonObject.optString("error_desc");
    }



    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("sid", sid);

        if (level != null)
        {
            localItemObject.put("level", level.toJson());
        }

        localItemObject.put("succeed", succeed);

        localItemObject.put("error_code", error_code);

        // tips is always written, as an empty array when there are none, while level and user are
        // left out when null.
        JSONArray itemJSONArray = new JSONArray();
        for (int i = 0; i < tips.size(); i++)
        {
            TIPS itemData = tips.get(i);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("tips", itemJSONArray);

        if (user != null)
        {
            localItemObject.put("user", user.toJson());
        }

        localItemObject.put("error_desc", error_desc);



        return localItemObject;
    }



}
