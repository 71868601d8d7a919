/*
 * Converts a reply holding total, more, succeed, count, update_ranking, the error fields and a
 * "user" array. fromJson parses each array element with USER.fromJson after the scalars and before
 * error_desc. toJson rebuilds the same keys, nesting each USER's own toJson output.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "rankingfastestSpeedResponse")
public class rankingfastestSpeedResponse extends DataBaseModel {
	public ArrayList<USER> user = new ArrayList<USER>();
	@Column(name = "total")
	public int total;
	@Column(name = "more")
	public int more;
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "count")
	public int count;
	@Column(name = "update_ranking")
	public String update_ranking;
	@Column(name = "error_code")
	public long error_code;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		total = jsonObject.optInt("total");
		more = jsonObject.optInt("more");
		succeed = jsonObject.optInt("succeed");
		count = jsonObject.optInt("count");
		update_ranking = jsonObject.optString("update_ranking");
		error_code = jsonObject.optLong("error_code");
		JSONArray subItemArray = jsonObject.optJSONArray("user");
		// If "user" is missing or not an array, nothing is added. Each element must be an object,
		// otherwise getJSONObject throws and error_desc keeps its old value. Two objects in the
		// array give two USER entries.
		if (subItemArray != null) {
			for (int i=0; i<subItemArray.length(); i++) {
				JSONObject subItemObject = subItemArray.getJSONObject(i);
				USER subItem = new USER();
				subItem.fromJson(subItemObject);
				user.add(subItem);
			}
		}
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("total", this.total);
		localItemObject.put("more", this.more);
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("count", this.count);
		localItemObject.put("update_ranking", this.update_ranking);
		localItemObject.put("error_code", this.error_code);

		JSONObject itemObject;
		JSONArray itemJSONArray = new JSONArray();
		for (int i=0; i<this.user.size(); i++) {
			USER itemData = this.user.get(i);
			itemObject = itemData.toJson();
			itemJSONArray.put(itemObject);
		}
		// Always written, as an empty array when user is empty.
		localItemObject.put("user", itemJSONArray);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
