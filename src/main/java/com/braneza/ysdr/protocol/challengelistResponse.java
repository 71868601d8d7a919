/*
 * Maps a challenge list response: a succeed flag, an error code and description, and a list of
 * CHALLENGE objects. The list is parsed from and written back to the "challenge_list" array, each
 * element through CHALLENGE's own methods.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengelistResponse")
public class challengelistResponse extends DataBaseModel{

	@Column(name = "succeed")
	public int succeed;

	@Column(name = "error_code")
	public long error_code;

	@Column(name = "error_desc")
	public String error_desc;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			succeed = jsonObject.optInt("succeed");
			JSONArray subItemArray = jsonObject.optJSONArray("challenge_list");
			if( subItemArray != null )  {
				for(int i=0;i<subItemArray.length();i++)            {
					// An array element that is not a JSON object makes getJSONObject throw. The
					// parse then stops with succeed set and the earlier challenges added, but
					// error_code and error_desc not yet read.
					JSONObject subItemObject =   subItemArray.getJSONObject(i);
					CHALLENGE subItem = new CHALLENGE();
					subItem.fromJson(subItemObject);
					challenge_list.add(subItem);
				}
			}

			error_code = jsonObject.optLong("error_code");
			error_desc = jsonObject.optString("error_desc");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed",succeed);
		JSONArray itemJSONArray = new JSONArray();
		for(int i=0;i<challenge_list.size();i++)
		{
			CHALLENGE itemData = challenge_list.get(i);
			JSONObject itemJSONObject = itemData.toJson();
			itemJSONArray.put(itemJSONObject);
		}
		localItemObject.put("challenge_list",itemJSONArray);
		localItemObject.put("error_code",error_code);
		localItemObject.put("error_desc",error_desc);

		return localItemObject;
	}

	/**
	 * fromJson appends to this list without clearing it, so reusing an instance accumulates
	 * challenges across parses.
	 */
	public ArrayList<CHALLENGE> challenge_list = new ArrayList<CHALLENGE>();
}
