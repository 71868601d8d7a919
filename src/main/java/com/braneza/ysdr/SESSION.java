package com.braneza.ysdr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session: uid and sid go with every request, the three level factors turn a
 * speed into a star level. Filled from the "user_info" preferences by load(Context) at start and
 * by the models when a sign-in succeeds.
 */
public class SESSION {

	private static SESSION instance;

	public int uid;
	public String sid = "";
	public float level_one;
	public float level_two;
	public float level_three;

	public static SESSION getInstance() {
		if (instance == null) {
			instance = new SESSION();
		}
		return instance;
	}

	/**
	 * Reads uid, sid and the levels under the keys the sign-in models write; a logged-out user
	 * reads uid 0 and sid "".
	 */
	public static void load(Context context) {
		SharedPreferences shared = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		SESSION session = getInstance();
		session.uid = shared.getInt("uid", 0);
		session.sid = shared.getString("sid", "");
		session.level_one = shared.getFloat("level_one", 0);
		session.level_two = shared.getFloat("level_two", 0);
		session.level_three = shared.getFloat("level_three", 0);
	}
}
