/*
 * Maps a share-result payload between a JSON object and public fields. fromJson reads the status
 * fields and turns each entry of the "achievement_list" array into an ACHIEVEMENT. toJson writes
 * the same keys back, nesting each achievement's own toJson output.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "challengeshareResponse")
public class challengeshareResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	public ArrayList<ACHIEVEMENT> achievement_list = new ArrayList<ACHIEVEMENT>();
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			// A null input leaves every field as it was.
			return;
		}
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		JSONArray subItemArray = jsonObject.optJSONArray("achievement_list");
		// A missing or non-array "achievement_list" skips the loop, and getJSONObject throws if an
		// element is not an object. Entries are appended, so a second call adds to the ones from
		// the first.
		if (subItemArray != null) {
			for (int i=0; i<subItemArray.length(); i++) {
				JSONObject subItemObject = subItemArray.getJSONObject(i);
				ACHIEVEMENT subItem = new ACHIEVEMENT();
				subItem.fromJson(subItemObject);
				achievement_list.add(subItem);
			}
		}
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);

		JSONObject itemObject;
		JSONArray itemJSONArray = new JSONArray();
		for (int i=0; i<this.achievement_list.size(); i++) {
			ACHIEVEMENT itemData = this.achievement_list.get(i);
			itemObject = itemData.toJson();
			itemJSONArray.put(itemObject);
		}
		// Written even when the list is empty, as [].
		localItemObject.put("achievement_list", itemJSONArray);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
