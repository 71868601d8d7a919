/*
 * Parses and rebuilds a topic-list reply. fromJson reads succeed, turns each element of
 * "topic_list" into a TOPIC through TOPIC.fromJson, then reads the error fields. toJson emits the
 * same keys, with each topic serialised by its own toJson.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengetopicListResponse")
public class challengetopicListResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	/**
	 * Not a mapped column; it starts empty and grows only through fromJson.
	 */
	public ArrayList<TOPIC> topic_list = new ArrayList<TOPIC>();
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		succeed = jsonObject.optInt("succeed");
		JSONArray subItemArray = jsonObject.optJSONArray("topic_list");
		// With no "topic_list" array the list stays as it was, and each element must be an object
		// or getJSONObject throws. Because items are appended, parsing two replies of three topics
		// each into one instance leaves six.
		if (subItemArray != null) {
			for (int i=0; i<subItemArray.length(); i++) {
				JSONObject subItemObject = subItemArray.getJSONObject(i);
				TOPIC subItem = new TOPIC();
				subItem.fromJson(subItemObject);
				topic_list.add(subItem);
			}
		}
		error_code = jsonObject.optLong("error_code");
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);

		JSONObject itemObject;
		JSONArray itemJSONArray = new JSONArray();
		for (int i=0; i<this.topic_list.size(); i++) {
			TOPIC itemData = this.topic_list.get(i);
			itemObject = itemData.toJson();
			itemJSONArray.put(itemObject);
		}
		// Always present in the output, as [] when the list is empty.
		localItemObject.put("topic_list", itemJSONArray);
		localItemObject.put("error_code", this.error_code);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
