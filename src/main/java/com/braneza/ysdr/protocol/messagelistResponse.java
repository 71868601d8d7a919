/*
 * Parses a message-list reply into its status fields, a list of MESSAGE entries each built by
 * MESSAGE.fromJson, the more flag and the error text; toJson rebuilds the same shape. messages
 * carries no column annotation, while the scalar fields map to table columns.
 */
package com.braneza.ysdr.protocol;

import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * more is 1 while further pages exist.
 */
@Table(name = "messagelistResponse")
public class messagelistResponse extends DataBaseModel {
	@Column(name = "succeed")
	public int succeed;
	@Column(name = "error_code")
	public long error_code;
	/**
	 * Starts empty, and fromJson appends without clearing, so parsing twice into one instance
	 * doubles the list.
	 */
	public ArrayList<MESSAGE> messages = new ArrayList<MESSAGE>();
	@Column(name = "more")
	public int more;
	@Column(name = "error_desc")
	public String error_desc;


	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if ( null == jsonObject ){
			return;
		}
		succeed = jsonObject.optInt("succeed");
		error_code = jsonObject.optLong("error_code");
		JSONArray messagesArray = jsonObject.optJSONArray("messages");
		// A missing or non-array "messages" makes optJSONArray return null, and the list is left
		// as it was.
		if (messagesArray != null) {
			for (int i=0; i<messagesArray.length(); i++) {
				MESSAGE subItem = new MESSAGE();
				// getJSONObject throws if an element is not an object. The parse then stops with
				// succeed, error_code and the earlier messages already set, but more and
				// error_desc not yet read.
				subItem.fromJson(messagesArray.getJSONObject(i));
				messages.add(subItem);
			}
		}
		more = jsonObject.optInt("more");
		error_desc = jsonObject.optString("error_desc");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		JSONArray messagesArray = new JSONArray();
		// The array is written even when empty, so a reply with no messages still carries
		// "messages": [].
		for (int i=0; i<this.messages.size(); i++) {
			messagesArray.put(this.messages.get(i).toJson());
		}
		localItemObject.put("messages", messagesArray);
		localItemObject.put("more", this.more);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}
}
