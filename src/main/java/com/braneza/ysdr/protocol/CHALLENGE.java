/*
 * Maps one challenge between a database row and JSON, including its nested photo and a list of
 * TOPIC entries. fromJson fills the list from the "topic" array and the scalar fields from their
 * keys, and toJson writes the list back as an array under the same key.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "CHALLENGE")
public class CHALLENGE extends DataBaseModel{

	@Column(name = "CHALLENGE_id", unique = true)
	public int id;

	@Column(name = "title")
	public String title;

	@Column(name = "sn")
	public String sn;

	@Column(name = "isNew")
	public int isNew;

	@Column(name = "isHot")
	public int isHot;

	@Column(name = "photo")
	public PHOTO photo;

	@Column(name = "challenge_num")
	public int challenge_num;

	@Column(name = "offline")
	public int offline;

	@Column(name = "total")
	public int total;

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){

			// The topic array is read first. If any element is not a JSON object, getJSONObject
			// throws and every scalar field below stays unset. A missing array leaves the list
			// untouched.
			JSONArray subItemArray = jsonObject.optJSONArray("topic");
			if( subItemArray != null )  {
				for(int i=0;i<subItemArray.length();i++)            {
					JSONObject subItemObject =   subItemArray.getJSONObject(i);
					TOPIC subItem = new TOPIC();
					subItem.fromJson(subItemObject);
					// Entries are appended, not replaced, so a second fromJson on the same
					// instance keeps the earlier topics: a payload with three topics parsed twice
					// leaves six.
					topic.add(subItem);
				}
			}

			total = jsonObject.optInt("total");
			id = jsonObject.optInt("id");
			title = jsonObject.optString("title");
			sn = jsonObject.optString("sn");
			isNew = jsonObject.optInt("isNew");
			isHot = jsonObject.optInt("isHot");

			PHOTO photo = new PHOTO();
			photo.fromJson(jsonObject.optJSONObject("photo"));
			this.photo= photo;

			challenge_num = jsonObject.optInt("challenge_num");
			offline = jsonObject.optInt("offline");
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		for(int i=0;i<topic.size();i++)
		{
			TOPIC itemData = topic.get(i);
			JSONObject itemJSONObject = itemData.toJson();
			itemJSONArray.put(itemJSONObject);
		}
		// The "topic" key is always written, as an empty array when the list is empty.
		localItemObject.put("topic",itemJSONArray);
		localItemObject.put("total",total);
		localItemObject.put("id",id);
		localItemObject.put("title",title);
		localItemObject.put("sn",sn);
		localItemObject.put("isNew",isNew);
		localItemObject.put("isHot",isHot);
		if( photo != null){localItemObject.put("photo", photo.toJson());}
		localItemObject.put("challenge_num",challenge_num);
		localItemObject.put("offline",offline);

		return localItemObject;
	}

	public ArrayList<TOPIC> topic = new ArrayList<TOPIC>();
}
