/*
 * Drives the ranking, profile and achievement screens against the test server, signing in as
 * seeded users and reading what each list shows. Lists are read through their adapters: rows()
 * strips the header and footer wrapper, while header(), rowView() and footer() pick adapter
 * positions from the list's header count. The Callable conditions built here are polled by
 * waitUntil, because the screens fill in only after their requests return. Failures are provoked
 * by pointing the shared static BeeQuery.serverBase at a port nothing listens on, and every test
 * that does so puts the old value back in a finally block so that later steps and tests reach the
 * real server.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ZalteZa.model.BeeQuery;
import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.Activity.D0_AchievementActivity;
import com.braneza.ysdr.Activity.D1_AchievementDetailActivity;
import com.braneza.ysdr.Activity.E0_RankingActivity;
import com.braneza.ysdr.Activity.E2_UserProfileActivity;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.PHOTO;
import com.external.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rankings (E0), profiles (E2) and achievements (D0, D1), from the home screen. */
public class RankingAchievementTest extends AppTest {

	@Test
	public void rankingsLoadTabsRefreshPageAndOpenProfiles() throws Exception {
		B0_HomeActivity home = signIn("13800000001", "123456");
		click(home, R.id.home_ranking);
		final E0_RankingActivity ranking = next(home, E0_RankingActivity.class);
		final XListView speed = (XListView) ranking.findViewById(R.id.ranking_fastest_speed_list);
		// rowsShown stays false both before any adapter is set and while it is empty, so the wait
		// ends only with the first page in place.
		waitUntil(rowsShown(speed));
		// 小明's fastest is 230: fourth after 320, 270 and 260; the header is his own row.
		assertEquals("我", text(header(speed), R.id.ranking_item_nickname));
		assertEquals("230", text(header(speed), R.id.ranking_item_fastest_speed));
		assertEquals("4", text(header(speed), R.id.ranking_item_place));
		// The first page holds 10 of the users, leaving 4 for the next load.
		assertEquals(10, rows(speed).getCount());
		assertEquals("大伟", rowText(speed, 0, R.id.ranking_item_nickname));
		// ranking_again_timing sits outside the list, so it is looked up from the window's decor
		// view.
		assertTrue(text(ranking.getWindow().getDecorView(), R.id.ranking_again_timing).startsWith("更新于 "));
		// Places 1 to 3 show a medal, the others their number; the caller's row shows "我".
		assertEquals(View.VISIBLE, rowView(speed, 0).findViewById(R.id.ranking_item_place_view).getVisibility());
		// Row 0 is first place, so its medal view shows and its number text is gone.
		assertEquals(View.GONE, rowView(speed, 0).findViewById(R.id.ranking_item_place).getVisibility());
		// Row 3 is fourth place, the caller's, which matches the header.
		assertEquals("我", rowText(speed, 3, R.id.ranking_item_nickname));
		// Row 4 is fifth, past the medal places, so its place shows as text.
		assertEquals("5", rowText(speed, 4, R.id.ranking_item_place));

		// Load more until the server says no more: 14 users, the footer goes.
		loadMore(speed);
		waitUntil(rowCount(speed, 14));
		// With every user loaded the footer hides, telling that there are no more pages.
		assertEquals(View.GONE, footer(speed).getVisibility());

		// Pull to refresh: page 1 again, a new list, then paging starts over at page 2.
		ListAdapter before = rows(speed);
		pull(speed);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Compares identity, not count: a refresh sets a new adapter object.
				return rows(speed) != null && rows(speed) != before;
			}
		});
		assertEquals(10, rows(speed).getCount());
		// The footer is back after the refresh, and one more load again reaches 14, so paging
		// began anew at page 2 instead of going on past the old last page.
		assertEquals(View.VISIBLE, footer(speed).getVisibility());
		loadMore(speed);
		waitUntil(rowCount(speed, 14));

		// The other tabs load on their first tap.
		XListView challenge = (XListView) ranking.findViewById(R.id.ranking_success_challenge_list);
		// No adapter yet: this tab loads nothing until its label is tapped.
		assertNull(rows(challenge));
		click(ranking, R.id.ranking_success_challenge_tv);
		waitUntil(rowsShown(challenge));
		assertEquals(View.VISIBLE, challenge.getVisibility());
		// Only the chosen tab's list is visible.
		assertEquals(View.GONE, speed.getVisibility());
		// On this tab the header's fastest-speed field carries the caller's figure for challenges,
		// 3.
		assertEquals("3", text(header(challenge), R.id.ranking_item_fastest_speed));
		XListView score = (XListView) ranking.findViewById(R.id.ranking_get_score_list);
		click(ranking, R.id.ranking_get_score_tv);
		waitUntil(rowsShown(score));
		assertEquals("我", text(header(score), R.id.ranking_item_nickname));

		// Back on the speed tab, a row opens that user's profile, the header the caller's own.
		click(ranking, R.id.ranking_fastestspeed_tv);
		// Switching back shows the speed list again.
		assertEquals(View.VISIBLE, speed.getVisibility());
		// The click goes to the row's ranking_item_layout; row 0 is 大伟, whose user_id is 5.
		rowView(speed, 0).findViewById(R.id.ranking_item_layout).performClick();
		E2_UserProfileActivity profile = next(ranking, E2_UserProfileActivity.class);
		assertEquals(5, profile.getIntent().getIntExtra("user_id", 0));
		header(speed).performClick();
		// The header click starts another profile, for user_id 1, the signed-in caller.
		assertEquals(1, shadowOf(ranking).getNextStartedActivity().getIntExtra("user_id", 0));
	}

	@Test
	public void profileShowsFiguresAndAchievementsAndRetriesAfterAFailure() throws Exception {
		B0_HomeActivity home = signIn("13800000001", "123456");
		click(home, R.id.home_ranking);
		E0_RankingActivity ranking = next(home, E0_RankingActivity.class);
		XListView speed = (XListView) ranking.findViewById(R.id.ranking_fastest_speed_list);
		waitUntil(rowsShown(speed));
		// 思远, ninth by speed: 180 on a topic of claim 220 (two stars: 20 + 180 / 20) and
		// achievement 1 (10), padded to one row of three.
		assertEquals("思远", rowText(speed, 8, R.id.ranking_item_nickname));
		// Row 8 is ninth place.
		rowView(speed, 8).findViewById(R.id.ranking_item_layout).performClick();
		final E2_UserProfileActivity profile = next(ranking, E2_UserProfileActivity.class);
		final ListView list = (ListView) profile.findViewById(R.id.e2_user_profile_achievement_list);
		waitUntil(rowsShown(list));
		View header = header(list);
		assertEquals("思远", text(header, R.id.e2_user_nickname));
		// 39 is the two-star result, 20 + 180 / 20 = 20 + 9 = 29, plus 10 for achievement 1.
		assertEquals("累计积分 ：39", text(header, R.id.e2_user_score));
		assertEquals("1", text(header, R.id.e2_user_challenge_num));
		assertEquals("180", text(header, R.id.e2_user_fastest_speed));
		assertEquals("1", text(header, R.id.e2_user_achievement_num));
		assertEquals(1, rows(list).getCount());
		// Only the first of the three slots shows; the padding slots are INVISIBLE, not GONE, so
		// they keep their space.
		assertIcons(rowView(list, 0), View.VISIBLE, View.INVISIBLE, View.INVISIBLE);

		// The server out of reach: the retry view; back in reach: its reload shows the profile.
		String base = BeeQuery.serverBase;
		BeeQuery.serverBase = unreachable();
		try {
			// The header opens the caller's own profile while the server can't be reached.
			header(speed).performClick();
			final E2_UserProfileActivity own = next(ranking, E2_UserProfileActivity.class);
			final View retry = own.findViewById(R.id.e2_user_profile_net_null);
			waitUntil(visible(retry));
			// Restored before the reload so that the retry's request reaches the server.
			BeeQuery.serverBase = base;
			click(own, R.id.e2_user_profile_load);
			// Checked with no wait: the retry view hides straight after the click.
			assertEquals(View.GONE, retry.getVisibility());
			final ListView ownList = (ListView) own.findViewById(R.id.e2_user_profile_achievement_list);
			waitUntil(rowsShown(ownList));
			assertEquals("小明", text(header(ownList), R.id.e2_user_nickname));
		} finally {
			// Puts the shared base back even if the block threw.
			BeeQuery.serverBase = base;
		}
	}

	@Test
	public void aUserWithoutAchievementsSeesOwnProfileAndTheEmptyView() throws Exception {
		// Adds a 15th user, after the 14 seeded ones, with no results.
		newUser("13900000099", "新人");
		B0_HomeActivity home = signIn("13900000099", "123456");
		click(home, R.id.home_ranking);
		E0_RankingActivity ranking = next(home, E0_RankingActivity.class);
		XListView speed = (XListView) ranking.findViewById(R.id.ranking_fastest_speed_list);
		waitUntil(rowsShown(speed));
		// Last of 15 with no result: its place in text, its figures all 0.
		assertEquals("15", text(header(speed), R.id.ranking_item_place));
		header(speed).performClick();
		E2_UserProfileActivity profile = next(ranking, E2_UserProfileActivity.class);
		final ListView list = (ListView) profile.findViewById(R.id.e2_user_profile_achievement_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the nickname as well, since with no achievements the list never gains
				// rows and rowsShown would never turn true.
				return list.getAdapter() != null && text(header(list), R.id.e2_user_nickname).length() > 0;
			}
		});
		assertEquals("新人", text(header(list), R.id.e2_user_nickname));
		assertEquals("0", text(header(list), R.id.e2_user_achievement_num));
		assertEquals(0, rows(list).getCount());

		// home is still there after the profile, so the achievements screen is opened from it.
		click(home, R.id.home_achievement);
		D0_AchievementActivity achievements = next(home, D0_AchievementActivity.class);
		// For a user who has none, the empty view shows, not the network-failure view.
		waitUntil(visible(achievements.findViewById(R.id.d0_empty_obtained)));
		assertEquals(View.GONE, achievements.findViewById(R.id.d0_obtained_net_null).getVisibility());
	}

	@Test
	public void achievementsTabsFailureReloadAndDetail() throws Exception {
		// 思远: one result of two stars, so achievement 1 only; the other five not obtained.
		B0_HomeActivity home = signIn("13800000014", "123456");
		String base = BeeQuery.serverBase;
		BeeQuery.serverBase = unreachable();
		// Declared outside the try so the reload below, run after the base is restored, can still
		// use it.
		final D0_AchievementActivity d0;
		try {
			click(home, R.id.home_achievement);
			d0 = next(home, D0_AchievementActivity.class);
			// The obtained tab shows its failure view when its first load can't connect.
			waitUntil(visible(d0.findViewById(R.id.d0_obtained_net_null)));
		} finally {
			BeeQuery.serverBase = base;
		}
		// Reloads with the server back in reach.
		click(d0, R.id.d0_obtained_load);
		ListView obtained = (ListView) d0.findViewById(R.id.d0_obtained_list);
		waitUntil(rowsShown(obtained));
		assertEquals(View.GONE, d0.findViewById(R.id.d0_obtained_net_null).getVisibility());
		assertEquals(View.GONE, d0.findViewById(R.id.d0_empty_obtained).getVisibility());
		// One achievement padded to a row of three: the blanks keep their place but show nothing.
		assertEquals(1, rows(obtained).getCount());
		assertIcons(rowView(obtained, 0), View.VISIBLE, View.INVISIBLE, View.INVISIBLE);

		ListView notObtained = (ListView) d0.findViewById(R.id.d0_not_obtained_list);
		// The not-obtained tab has loaded nothing yet.
		assertNull(rows(notObtained));
		click(d0, R.id.d0_not_obtained);
		waitUntil(rowsShown(notObtained));
		assertEquals(View.GONE, d0.findViewById(R.id.d0_obtained_view).getVisibility());
		// Five not obtained in rows of three is 3 + 2: two rows, the second with its third slot
		// INVISIBLE.
		assertEquals(2, rows(notObtained).getCount());
		assertIcons(rowView(notObtained, 1), View.VISIBLE, View.VISIBLE, View.INVISIBLE);

		// Not obtained: D1 without the share line.
		rowView(notObtained, 0).findViewById(R.id.d0_achievement_icon1).performClick();
		D1_AchievementDetailActivity locked = next(d0, D1_AchievementDetailActivity.class);
		assertEquals("渐入佳境", text(locked.getWindow().getDecorView(), R.id.d1_achievement_title));
		assertEquals(View.INVISIBLE, locked.findViewById(R.id.d1_achievement_share).getVisibility());
		assertEquals(View.INVISIBLE, locked.findViewById(R.id.d1_achievement_text).getVisibility());

		// Obtained: D1 with the share line and the large icon loaded from the server.
		click(d0, R.id.d0_obtained);
		rowView(obtained, 0).findViewById(R.id.d0_achievement_icon1).performClick();
		final D1_AchievementDetailActivity detail = next(d0, D1_AchievementDetailActivity.class);
		// The obtained tab passes flag true, which goes with the share line showing.
		assertTrue(detail.getIntent().getBooleanExtra("flag", false));
		View root = detail.getWindow().getDecorView();
		assertEquals("初出茅庐", text(root, R.id.d1_achievement_title));
		assertEquals("积分+10", text(root, R.id.d1_achievement_score));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.d1_achievement_share).getVisibility());
		final View loading = detail.findViewById(R.id.photo_detail_loading);
		// The loading view turning GONE marks the end of the icon load.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return loading.getVisibility() == View.GONE;
			}
		});
		Bitmap icon = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.d1_achievement_icon)).getDrawable()).getBitmap();
		// After loading, the icon's bitmap is 96 px wide.
		assertEquals(96, icon.getWidth());

		// An icon the server doesn't have: no spinner left. None at all: the share still opens.
		ACHIEVEMENT medal = new ACHIEVEMENT();
		medal.icon = new PHOTO();
		medal.icon.large = server.baseUrl() + "/files/none.png";
		// Even a failed download must take the spinner away.
		final View failed = detailOf(medal).findViewById(R.id.photo_detail_loading);
		waitUntil(() -> failed.getVisibility() == View.GONE);
		// With no icon at all the share must still start, carrying no image URL.
		medal.icon = null;
		D1_AchievementDetailActivity none = detailOf(medal);
		none.findViewById(R.id.d1_achievement_share).performClick();
		assertNull(shadowOf(none).getNextStartedActivity().getStringExtra("share_image_url"));
	}

	private static D1_AchievementDetailActivity detailOf(ACHIEVEMENT achievement) {
		// Opens D1 straight from an intent as the list does, with flag true so the share line
		// shows.
		Intent intent = new Intent().putExtra("achievement", achievement).putExtra("flag", true);
		return Robolectric.buildActivity(D1_AchievementDetailActivity.class, intent).setup().get();
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** The list's own rows (the adapter the screen set), without headers and footer. */
	private static ListAdapter rows(ListView list) {
		// XListView wraps the screen's adapter in a HeaderViewListAdapter for its headers and
		// footer; unwrapping gives the screen's own rows and count. A list with no adapter yet
		// gives null, which the tab checks rely on.
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/**
	 * True only once an adapter exists with at least one row, so an empty first adapter does not
	 * end a wait.
	 */
	private static Callable<Boolean> rowsShown(final ListView list) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) != null && rows(list).getCount() > 0;
			}
		};
	}

	/**
	 * True only at exactly n rows, so a wait for 14 does not end at the first page of 10.
	 */
	private static Callable<Boolean> rowCount(final ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) != null && rows(list).getCount() == n;
			}
		};
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both keep the wait going.
	 */
	private static Callable<Boolean> visible(final View view) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		};
	}

	/** A base URL where nothing answers: a port that was free a moment ago. */
	private static String unreachable() throws Exception {
		// Port 0 asks the system for a free port on the loopback address; closing the socket at
		// once leaves that port with no listener, so requests to it fail to connect.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port;
	}

	/** Registers a user on the server (verification code, sign-up), as registration does. */
	private void newUser(String phone, String nickname) throws Exception {
		// The same verifycode_type, 0, goes to the request and to server.verifyCode, so the code
		// read back is the one just issued for this phone.
		post("/user/verifycode", new JSONObject().put("mobile_phone", phone).put("verifycode_type", 0));
		post("/user/signup", new JSONObject().put("mobile_phone", phone).put("nickname", nickname)
				.put("password", "123456").put("verifycode", server.verifyCode(phone, 0)));
	}

	private void post(String path, JSONObject json) throws Exception {
		// Each call opens its own connection; setDoOutput makes it a POST carrying the body below.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		// The JSON goes as a single form field, json, URL-encoded in UTF-8.
		c.getOutputStream().write(("json=" + URLEncoder.encode(json.toString(), "UTF-8")).getBytes("UTF-8"));
		// The \A delimiter makes next() return the whole reply in one piece.
		String reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// A reply without succeed 1 fails the test at the step that caused it.
		assertEquals(1, new JSONObject(reply).getInt("succeed"));
	}

	/**
	 * Checks the three slots of one achievement row in order: first, second, third.
	 */
	private static void assertIcons(View row, int one, int two, int three) {
		assertEquals(one, row.findViewById(R.id.d0_achievement_icon1).getVisibility());
		assertEquals(two, row.findViewById(R.id.d0_achievement_icon2).getVisibility());
		assertEquals(three, row.findViewById(R.id.d0_achievement_icon3).getVisibility());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The screen's own header row (after the XListView's pull header). */
	private static View header(ListView list) {
		// The XListView's pull header comes first, so the screen's header sits at the last header
		// position.
		return list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
	}

	/** A row as the list shows it. */
	private static View rowView(ListView list, int row) {
		// Header positions come first in the wrapped adapter, so row n is at header count + n;
		// with 2 headers, row 3 is position 5.
		int position = list.getHeaderViewsCount() + row;
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int row, int id) {
		return text(rowView(list, row), id);
	}

	/** The XListView's footer text ("加载更多"). */
	private static View footer(ListView list) {
		// The footer is the adapter's last position; its first child is the text view that
		// loadMore clicks.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return ((ViewGroup) footer).getChildAt(0);
	}

	private static void loadMore(ListView list) {
		// Clicking the footer text asks for the next page.
		footer(list).performClick();
	}

	/** Drags the list down from the top and lets go. */
	private static void pull(ListView list) {
		// Every event shares the down time t, and the event times step on by 50 ms each.
		long t = SystemClock.uptimeMillis();
		// Down near the top at y 10, then moves to 150 and 400: a 390 px drag downward before the
		// release.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
	}
}
