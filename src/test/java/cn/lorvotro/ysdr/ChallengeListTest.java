/*
 * Drives the challenge screens against the local GameServer that AppTest starts for each test:
 * categories (C0), topics (C1), taking a topic (C3), linking contacts (C5) and friend ranking
 * (E1), plus the queue of unsent submits that UploadService drains. Every activity is built
 * through track, so closeScreens can end its lifecycle after the test. The fake contacts list is
 * cleared there as well. Helpers read the server's state by posting to it directly with the
 * session's uid and sid. Pointing BeeQuery.serverBase at a just-closed port makes the server
 * unreachable, and each test that does so restores the value in a finally block.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ZalteZa.model.BeeQuery;
import com.ZalteZa.model.BusinessResponse;
import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.Activity.C0_SortActivity;
import com.braneza.ysdr.Activity.C1_ListActivity;
import com.braneza.ysdr.Activity.C3_ChallengeActivity;
import com.braneza.ysdr.Activity.C5_AssociateAddressActivity;
import com.braneza.ysdr.Activity.D1_AchievementDetailActivity;
import com.braneza.ysdr.Activity.E1_FriendRankingActivity;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.model.ChallengeModel;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.CHALLENGE;
import com.braneza.ysdr.protocol.TOPIC;
import com.braneza.ysdr.protocol.challengesubmitRequest;
import com.braneza.ysdr.service.UploadService;
import com.external.activeandroid.query.Select;
import com.external.androidquery.callback.AjaxStatus;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every topic row is laid out. */
@Config(qualifiers = "w360dp-h1200dp")
public class ChallengeListTest extends AppTest {

	/**
	 * Holds the controller of each activity a test opens, in the order they were opened; they are
	 * filled only through track.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeScreens() {
		for (ActivityController<?> c : opened) {
			// All tracked controllers were taken through resume, so pause, stop and destroy is the
			// valid order to end them. Otherwise the activities stay alive into later tests.
			c.pause().stop().destroy();
		}
		// The list is static and shared by every test, so clearing it keeps one test's contacts
		// out of the next.
		ContactsProvider.contacts.clear();
	}

	// ---- screens

	@Test
	public void categoriesShowTheCacheThenTheServerListAndOpenTopics() throws Exception {
		B0_HomeActivity home = signIn("13800000001", "123456");
		click(home, R.id.home_challenge);
		final C0_SortActivity first = open(home, C0_SortActivity.class);
		final ListView list = (ListView) first.findViewById(R.id.c0_sort_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both parts of the check are needed: the adapter appears before the reply
				// arrives, and the three rows exist only once the server list has been laid out.
				// The tall screen from @Config lets every row become a child.
				return list.getAdapter() != null && list.getChildCount() == 3;
			}
		});
		// new first (课文朗读, 新闻播报), then the rest in server order; tags new / hot / hot
		assertEquals("课文朗读 新|新闻播报 热|绕口令 热", rowsOf(list));
		// The first row's picture must come from the drawable resource c0_sort1.
		ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.c0_sort_item_photo);
		assertEquals(R.drawable.c0_sort1, shadowOf(photo.getDrawable()).getCreatedFromResId());
		// After the first load only one category row is stored locally, the one with sn "kewen".
		List<CHALLENGE> saved = new Select().from(CHALLENGE.class).execute();
		assertEquals(1, saved.size());
		assertEquals("kewen", saved.get(0).sn);

		// Opened again: the saved list shows before the request is sent, the reply replaces it.
		click(home, R.id.home_challenge);
		// Built by hand rather than through open, so the list can be inspected between create and
		// start, before the reply can arrive.
		ActivityController<C0_SortActivity> again = controller(home, C0_SortActivity.class);
		again.create();
		final ListView list2 = (ListView) again.get().findViewById(R.id.c0_sort_list);
		// Right after create, the list holds only the one saved category.
		assertEquals(1, list2.getAdapter().getCount());
		again.start().postCreate(null).resume().visible();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list2.getAdapter().getCount() == 3 && list2.getChildCount() == 3;
			}
		});
		// The click goes to the row's inner item view, not to the ListView. The resulting intent
		// carries the title, the category id and the offline flag.
		list2.getChildAt(0).findViewById(R.id.c0_sort_item_view).performClick();
		Intent topics = shadowOf(again.get()).getNextStartedActivity();
		assertEquals(C1_ListActivity.class.getName(), topics.getComponent().getClassName());
		assertEquals("课文朗读", topics.getStringExtra(C1_ListActivity.TITLE));
		assertEquals(1, topics.getIntExtra(C1_ListActivity.CHALLENGE_ID, 0));
		assertEquals(1, topics.getIntExtra(C1_ListActivity.IS_OFFLINE, 0));
	}

	@Test
	public void topicsOpenUnlockedRowsAndFriendRankingAndFallBackToSavedTopics() throws Exception {
		// Category position 0 yields four topics, the last of them locked.
		C1_ListActivity c1 = openTopics("13800000001", 0);
		ListView list = (ListView) c1.findViewById(R.id.c1_list);
		assertEquals(4, list.getChildCount());
		// Clicking the locked row must start nothing.
		shadowOf(list).performItemClick(3); // 小书包: locked
		assertNull(shadowOf(c1).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		Intent take = shadowOf(c1).getNextStartedActivity();
		assertEquals(C3_ChallengeActivity.class.getName(), take.getComponent().getClassName());
		// The topic travels as a serialized TOPIC under the key "TOPIC_DATA".
		assertEquals(101, ((TOPIC) take.getSerializableExtra("TOPIC_DATA")).id);

		TextView friends = (TextView) list.getChildAt(0).findViewById(R.id.c1_list_item_friends_ranking);
		assertEquals("好友排名第5名", friends.getText().toString());
		friends.performClick();
		Intent ranking = shadowOf(c1).getNextStartedActivity();
		assertEquals(E1_FriendRankingActivity.class.getName(), ranking.getComponent().getClassName());
		assertEquals(101, ((TOPIC) ranking.getSerializableExtra(E1_FriendRankingActivity.TOPIC_DATA)).id);

		// Server unreachable: categories and topics come from the saved rows.
		String base = BeeQuery.serverBase;
		// A port that was bound and then released has no listener, so every request is refused.
		BeeQuery.serverBase = "http://127.0.0.1:" + closedPort();
		try {
			B0_HomeActivity home = track(Robolectric.buildActivity(B0_HomeActivity.class)).setup().get();
			click(home, R.id.home_challenge);
			C0_SortActivity c0 = open(home, C0_SortActivity.class);
			final ListView sorts = (ListView) c0.findViewById(R.id.c0_sort_list);
			final View spinner = c0.findViewById(R.id.topview_progress);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// The spinner hides once the request has failed, and only the saved category
					// is left.
					return spinner.getVisibility() == View.GONE && sorts.getChildCount() == 1;
				}
			});
			sorts.getChildAt(0).findViewById(R.id.c0_sort_item_view).performClick();
			final C1_ListActivity offline = open(c0, C1_ListActivity.class);
			final View spinner1 = offline.findViewById(R.id.topview_progress);
			final ListView rows = (ListView) offline.findViewById(R.id.c1_list);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// With the server unreachable, C1 must still show the four saved topics and
					// stay open. The lock is visible on row 3 but not on row 2.
					return spinner1.getVisibility() == View.GONE && rows.getChildCount() == 4;
				}
			});
			assertFalse(offline.isFinishing());
			assertEquals("春天的小河", text(rows.getChildAt(0), R.id.c1_list_item_title));
			assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.c1_list_item_lock_view).getVisibility());
			assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.c1_list_item_lock_view).getVisibility());
		} finally {
			BeeQuery.serverBase = base;
		}
	}

	@Test
	public void anOnlineCategoryWithSavedTopicsShowsTheServerListWhenItAnswers() throws Exception {
		// 新闻播报 (id 3) was once offline: one of its topics is still saved on the device
		TOPIC saved = new TOPIC();
		// The saved topic with parent_id 3 belongs to category position 1. C1 therefore has local
		// rows before the reply arrives.
		saved.id = 301;
		saved.parent_id = 3;
		saved.title = "天气预报";
		saved.save();
		C1_ListActivity c1 = openTopics("13800000001", 1);
		ListView list = (ListView) c1.findViewById(R.id.c1_list);
		// The reply replaces the saved rows: two items, the second titled 校园快讯. The saved 天气预报
		// must not appear.
		assertEquals("2 校园快讯", list.getAdapter().getCount() + " " + ((TOPIC) list.getAdapter().getItem(1)).title);
		assertFalse(c1.isFinishing());
	}

	@Test
	public void aSubmitWithNoReplyIsQueuedAndTheServiceTheNextStartStartsSendsIt() throws Exception {
		ChallengeRunTest.Voice voice = new ChallengeRunTest.Voice();
		ChallengeRunTest.microphone(voice);
		// 思远 (seed user 14) has no result on 四和十 (5 s), the first topic of 绕口令
		C1_ListActivity c1 = openTopics("13800000014", 2);
		shadowOf((ListView) c1.findViewById(R.id.c1_list)).performItemClick(0);
		final C3_ChallengeActivity c3 = open(c1, C3_ChallengeActivity.class);
		ChallengeRunTest.countDown(ShadowDialog.getLatestDialog());
		voice.speaking = true;
		// The countdown showing "1" means the 5 s recording is nearly over. The server is cut off
		// only after that point, so the submit that follows gets no reply.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(c3.findViewById(android.R.id.content), R.id.time_left));
			}
		});
		String base = BeeQuery.serverBase;
		BeeQuery.serverBase = "http://127.0.0.1:" + closedPort();
		try {
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// Success here means the failed submit was written to the local
					// challengesubmitRequest table.
					return !new Select().from(challengesubmitRequest.class).execute().isEmpty();
				}
			});
		} finally {
			BeeQuery.serverBase = base;
		}
		challengesubmitRequest row = new Select().from(challengesubmitRequest.class).executeSingle();
		// The queued row must point at a recording that exists on disk.
		assertTrue(row.voice_file, new File(row.voice_file).isFile());
		String[] speeds = row.voice_data.split(",");
		int sum = 0;
		for (String speed : speeds) sum += Integer.parseInt(speed);
		// voice_data holds five comma-separated speeds, and average_velocity is their sum divided
		// by 5 with truncation. For example, 150,160,170,180,191 sums to 851, giving 170.
		assertEquals("201 5 " + sum / 5, row.topic + " " + speeds.length + " " + row.average_velocity);
		assertTrue(row.voice_data, row.average_velocity > 0);
		// Confirms on the server itself that topic 201 is still unchallenged.
		assertEquals(0, topic(post("/challenge/topicList", "challenge", 2), 201).getInt("is_challenge"));

		// The app starts again: B0 starts the service, which sends the row and deletes it.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		track(Robolectric.buildActivity(B0_HomeActivity.class)).setup();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
		// Only create is called: sending the queue must begin in the service's onCreate.
		Robolectric.buildService(UploadService.class, start).create();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new Select().from(challengesubmitRequest.class).execute().isEmpty();
			}
		});
		JSONObject t = topic(post("/challenge/topicList", "challenge", 2), 201);
		// Once the row is gone, the server marks topic 201 as challenged, with the queued average
		// as its speed.
		assertEquals("1 " + row.average_velocity, t.getInt("is_challenge") + " " + t.getInt("average_speed"));
	}

	@Test
	public void linkingContactsSendsTheNumbersAndRefreshesTheTopics() throws Exception {
		// Contact 1 has seed user 1 and a landline. Contact 2 has user 5 in spaced international
		// form and user 1 again.
		ContactsProvider.add("13800000001", "010-88886666");
		ContactsProvider.add("+86 138 0000 0005", "13800000001");
		// Registering under the ContactsContract authority routes the app's contact queries to
		// ContactsProvider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		C1_ListActivity c1 = openTopics("13800000003", 0);
		final ListView list = (ListView) c1.findViewById(R.id.c1_list);
		TextView friends = (TextView) list.getChildAt(0).findViewById(R.id.c1_list_item_friends_ranking);
		// Seed user 3 starts with no friends.
		assertEquals("还没有好友，快去寻找小伙伴吧！", friends.getText().toString());
		friends.performClick();
		final C5_AssociateAddressActivity c5 = open(c1, C5_AssociateAddressActivity.class);
		click(c5, R.id.associate_immediately);
		final Dialog finding = ShadowDialog.getLatestDialog();
		assertTrue(finding.isShowing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The result dialog is a different Dialog from the one shown while searching, so
				// identity and the bind_mobile_state view together tell them apart.
				return d != finding && d.findViewById(R.id.bind_mobile_state) != null;
			}
		});
		Dialog done = ShadowDialog.getLatestDialog();
		assertFalse(finding.isShowing());
		assertEquals("关联成功", text(done.getWindow().getDecorView(), R.id.bind_mobile_state));
		// A successful link stores associated_address = 1 in the user_info preferences.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).getInt("associated_address", 0));
		// what 5: C1 re-reads the flag; its topics came with friends_ranking 0
		assertEquals("您当前网络状态不佳，无法查看好友排名", text(list.getChildAt(0), R.id.c1_list_item_friends_ranking));
		// the server now has friends 1 and 5, both ahead on topic 101
		assertEquals("大伟,小明,阿强", names(post("/ranking/friend", "topic", 101).getJSONArray("user")));

		// Confirming closes C5 and opens the achievement detail, with its flag extra set to true.
		done.findViewById(R.id.bind_success_confirm).performClick();
		assertTrue(c5.isFinishing());
		Intent detail = shadowOf(c5).getNextStartedActivity();
		assertEquals(D1_AchievementDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("呼朋唤友", ((ACHIEVEMENT) detail.getSerializableExtra("achievement")).title);
		assertTrue(detail.getBooleanExtra("flag", false));
	}

	@Test
	public void friendRankingPagesRefreshesAndLoadsUntilNoMore() throws Exception {
		C1_ListActivity c1 = openTopics("13800000001", 0);
		ListView topics = (ListView) c1.findViewById(R.id.c1_list);
		topics.getChildAt(0).findViewById(R.id.c1_list_item_friends_ranking).performClick();
		final E1_FriendRankingActivity e1 = open(c1, E1_FriendRankingActivity.class);
		final ListView list = (ListView) e1.findViewById(R.id.friend_speed_list);
		// Taken once and reused: the footer view object stays the same across pages, so its
		// visibility can be read after each load.
		final TextView more = footer(list);
		assertEquals("春天的小河", text(e1.findViewById(android.R.id.content), R.id.friend_challenge_title));
		// rowsAre counts only wrapped data rows, leaving out the header and the footer.
		waitUntil(rowsAre(list, 10));
		assertEquals(View.VISIBLE, more.getVisibility());
		// Position 0 of the header adapter is the list's header, so position 1 is the fastest
		// friend.
		View top = ((HeaderViewListAdapter) list.getAdapter()).getView(1, null, list);
		assertEquals("大伟 320", text(top, R.id.ranking_item_nickname) + " " + text(top, R.id.ranking_item_fastest_speed));

		more.performClick();
		// The second page brings the total to 13, after which the load-more footer is hidden.
		waitUntil(rowsAre(list, 13));
		assertEquals(View.GONE, more.getVisibility());

		// Reloads from the first page: the list drops back to 10 rows and the footer shows again.
		e1.onRefresh(1); // as the list does when pulled down
		waitUntil(rowsAre(list, 10));
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	// ---- rules

	@Test
	public void contactNumbersAreFilteredAndDeduplicatedAndEmptyOrRefusedListsAreToasted() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		signIn("13800000003", "123456");
		// Passing null builds C5 from a plain intent, since no earlier activity started it.
		C5_AssociateAddressActivity empty = controller(null, C5_AssociateAddressActivity.class).setup().get();
		click(empty, R.id.associate_immediately);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "请检查通讯录是否为空".equals(lastToast());
			}
		});
		// numbers that pass the filter but are no phone numbers: the server's refusal is shown
		ContactsProvider.add("1234", "+1 (555)");
		C5_AssociateAddressActivity refused = controller(null, C5_AssociateAddressActivity.class).setup().get();
		click(refused, R.id.associate_immediately);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "没有找到联系人号码".equals(lastToast());
			}
		});
		// A refused link must leave the preference flag unset.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).getInt("associated_address", 0));
		ContactsProvider.add("13800000002", "0755-1234567", "+8613800000004");
		ContactsProvider.add("13800000002", "13800000002", "1234");
		ContactsProvider.add();
		ContactsProvider.add("8613800000009");
		C5_AssociateAddressActivity c5 = controller(null, C5_AssociateAddressActivity.class).setup().get();
		// The contacts are now [1234, +1 (555)], [13800000002, 0755-1234567, +8613800000004],
		// [13800000002, 13800000002, 1234], [] and [8613800000009]. The output drops the dashed
		// landline, the repeats, the empty contact and 8613800000009. Every kept number is
		// followed by a comma. The second identical call shows that nothing builds up between
		// calls.
		assertEquals("1234,+1 (555),13800000002,+8613800000004,", c5.getContact());
		assertEquals("1234,+1 (555),13800000002,+8613800000004,", c5.getContact());
	}

	@Test
	public void theServiceKeepsRowsWhenUnreachableAndDropsRowsWithoutAFile() throws Exception {
		signIn("13800000001", "123456");
		// queue writes a voice file and a row, as the app would after an earlier failed submit.
		queue(103, 200);
		String base = BeeQuery.serverBase;
		BeeQuery.serverBase = "http://127.0.0.1:" + closedPort();
		try {
			Robolectric.buildService(UploadService.class).create();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// The service stops itself once it gives up, and that stop is the signal that
					// the attempt is over.
					return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null;
				}
			});
			// An unreachable server must leave the row queued.
			assertEquals(1, new Select().from(challengesubmitRequest.class).execute().size());
		} finally {
			BeeQuery.serverBase = base;
		}
		// This row's file does not exist, so the service must delete the row without sending it.
		// The server therefore never receives the 300.
		challengesubmitRequest lost = new challengesubmitRequest();
		lost.topic = 104;
		lost.average_velocity = 300;
		lost.voice_file = "/nonexistent/voice.amr";
		lost.save();
		queue(104, 250);
		// rows go in Id order: 103 first unlocks 104; the row without a file is dropped unsent
		Robolectric.buildService(UploadService.class).create();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new Select().from(challengesubmitRequest.class).execute().isEmpty();
			}
		});
		JSONObject list = post("/challenge/topicList", "challenge", 1);
		// Topic 103 at speed 200 and topic 104 at 250 both arrived, from the rows that had files.
		assertEquals(200, topic(list, 103).getInt("average_speed"));
		assertEquals(250, topic(list, 104).getInt("average_speed"));
	}

	@Test
	@Config(shadows = DroppedUpload.class, instrumentedPackages = "com.qiniu.android.storage")
	public void anUploadLostToTheNetworkSendsNothingAndTheSubmitStaysQueued() throws Exception {
		B0_HomeActivity home = signIn("13800000014", "123456");
		File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.amr");
		// An empty file is enough: the shadowed upload never reads it.
		new FileOutputStream(voice).close();
		ChallengeModel model = new ChallengeModel(home);
		final List<String> replies = new ArrayList<String>();
		model.addResponseListener(new BusinessResponse() {
			public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) {
				replies.add(url + " " + jo);
			}
		});
		// Submits topic 201 with speeds "150,150" and an average of 150. The upload fails, so no
		// reply JSON arrives.
		model.submit(201, voice.getPath(), "150,150", 170, 0, 150);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !replies.isEmpty();
			}
		});
		// The listener still hears about the submit, but with a null body.
		assertEquals("[/challenge/submit null]", replies.toString());
		challengesubmitRequest row = new Select().from(challengesubmitRequest.class).executeSingle();
		assertEquals(voice.getPath() + " 201 150", row.voice_file + " " + row.topic + " " + row.average_velocity);
		// the next start's service: the network drops again, the row stays for the start after
		Robolectric.buildService(UploadService.class).create();
		// Checked without waiting: DroppedUpload completes inside put, so the service has already
		// stopped when create returns.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
		assertEquals(1, new Select().from(challengesubmitRequest.class).execute().size());
		assertEquals(0, topic(post("/challenge/topicList", "challenge", 2), 201).getInt("is_challenge"));
	}

	/** The upload library on a network that drops: no file arrives. */
	@Implements(UploadManager.class)
	public static class DroppedUpload {
		@Implementation
		protected void put(File file, String key, String token, UpCompletionHandler handler, UploadOptions options) {
			// The completion handler is called at once, with a NetworkConnectionLost status and a
			// null response.
			handler.complete(key, new ResponseInfo(ResponseInfo.NetworkConnectionLost, "", "", "", "", "", "", 0, 0, 0, "lost"), null);
		}
	}

	@Test
	public void aFriendRankingOfOneIsPaddedWithPlaceholders() throws Exception {
		signIn("13800000014", "123456");
		// Topic 301 is built locally and handed to E1 directly through its intent extra.
		TOPIC topic = new TOPIC();
		topic.id = 301;
		topic.title = "天气预报";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), E1_FriendRankingActivity.class);
		intent.putExtra(E1_FriendRankingActivity.TOPIC_DATA, topic);
		E1_FriendRankingActivity e1 = track(Robolectric.buildActivity(E1_FriendRankingActivity.class, intent)).setup().get();
		ListView list = (ListView) e1.findViewById(R.id.friend_speed_list);
		waitUntil(rowsAre(list, 3));
		StringBuilder b = new StringBuilder();
		// Positions 1 to 3 skip the header. The expected result is the user's own row ("我", 180)
		// followed by two placeholder rows with "----".
		for (int k = 1; k <= 3; k++) {
			View row = ((HeaderViewListAdapter) list.getAdapter()).getView(k, null, list);
			b.append(text(row, R.id.ranking_item_nickname)).append(' ').append(text(row, R.id.ranking_item_fastest_speed)).append('|');
		}
		assertEquals("我 180|暂无好友 ----|暂无好友 ----|", b.toString());
		// With a single page, the load-more footer stays hidden.
		assertEquals(View.GONE, footer(list).getVisibility());
	}

	// ---- steps

	/** Signed in, from B0 through the category at a position in C0, its topics loaded; returns C1. */
	private C1_ListActivity openTopics(String phone, int category) throws Exception {
		// Every caller signs in with password 123456, as the seed users share it.
		B0_HomeActivity home = signIn(phone, "123456");
		click(home, R.id.home_challenge);
		C0_SortActivity c0 = open(home, C0_SortActivity.class);
		final ListView sorts = (ListView) c0.findViewById(R.id.c0_sort_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for all three categories, so that any position from 0 to 2 can be clicked.
				return sorts.getChildCount() == 3;
			}
		});
		sorts.getChildAt(category).findViewById(R.id.c0_sort_item_view).performClick();
		C1_ListActivity c1 = open(c0, C1_ListActivity.class);
		final ListView list = (ListView) c1.findViewById(R.id.c1_list);
		final View spinner = c1.findViewById(R.id.topview_progress);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The spinner hiding alone is not enough: the rows must also be laid out before
				// callers read the children.
				return spinner.getVisibility() == View.GONE && list.getChildCount() > 0;
			}
		});
		return c1;
	}

	private <T extends Activity> T open(Activity from, Class<T> expected) {
		// Runs the whole create-to-resume lifecycle, so the screen has sent its first request
		// before it returns.
		return controller(from, expected).setup().get();
	}

	private <T extends Activity> ActivityController<T> controller(Activity from, Class<T> expected) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), expected);
		if (from != null) {
			// Reuses the intent the previous screen recorded, extras included, and fails if that
			// screen started a different class.
			intent = shadowOf(from).getNextStartedActivity();
			assertEquals(expected.getName(), intent.getComponent().getClassName());
		}
		return track(Robolectric.buildActivity(expected, intent));
	}

	private <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
		// Every controller passes through here, which is what lets closeScreens destroy it after
		// the test.
		opened.add(c);
		return c;
	}

	/** A submit the app queued earlier: the voice file on the device and the measured figures. */
	private void queue(int topic, int speed) throws Exception {
		File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v" + topic + ".amr");
		OutputStream out = new FileOutputStream(voice);
		// The content is the standard AMR file header, so the file exists and is not empty.
		out.write("#!AMR\n".getBytes("UTF-8"));
		out.close();
		challengesubmitRequest row = new challengesubmitRequest();
		row.uid = 1;
		row.sid = "expired";
		row.ver = 1;
		row.topic = topic;
		row.voice_file = voice.getPath();
		// Two equal samples, so the figures agree with each other. For example, queue(103, 200)
		// stores "200,200", max_peak 220 and average 200.
		row.voice_data = speed + "," + speed;
		row.max_peak = speed + 20;
		row.star_level = 3;
		row.average_velocity = speed;
		row.save();
	}

	/** Asks the server directly as the signed-in user (to see its state). */
	private JSONObject post(String path, String key, int value) throws Exception {
		// by_no 1 and count 20 request the first page of up to 20 entries; key and value select
		// the list, such as a category or a topic.
		JSONObject req = new JSONObject().put("uid", SESSION.getInstance().uid).put("sid", SESSION.getInstance().sid)
				.put("ver", 1).put(key, value).put("by_no", 1).put("count", 20);
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		// The body is form-encoded as a single json field holding the URL-encoded request.
		c.getOutputStream().write(("json=" + URLEncoder.encode(req.toString(), "UTF-8")).getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream one token. An empty body would make next throw.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(text);
	}

	private static JSONObject topic(JSONObject topicList, int id) throws Exception {
		JSONArray a = topicList.getJSONArray("topic_list");
		for (int k = 0; k < a.length(); k++) {
			if (a.getJSONObject(k).getInt("id") == id) {
				return a.getJSONObject(k);
			}
		}
		// Fails the calling test when the list has no topic with that id.
		throw new AssertionError("no topic " + id);
	}

	private static String names(JSONArray users) throws Exception {
		String s = "";
		// The nicknames are joined with commas in the server's order, for example "大伟,小明,阿强".
		for (int k = 0; k < users.length(); k++) s += (k == 0 ? "" : ",") + users.getJSONObject(k).getString("nickname");
		return s;
	}

	private static int closedPort() throws Exception {
		// Binding with port 0 makes the system pick a free port, which is released at once.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** "title tag|..." of the category rows on screen. */
	private static String rowsOf(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < list.getChildCount(); k++) {
			View row = list.getChildAt(k);
			TextView tag = (TextView) row.findViewById(R.id.c0_sort_item_tag);
			b.append(k == 0 ? "" : "|").append(text(row, R.id.c0_sort_item_title)).append(' ')
					.append(tag.getVisibility() == View.VISIBLE ? tag.getText() : "-");
		}
		return b.toString();
	}

	/** The XListView's "load more" text in its footer row. */
	private static TextView footer(ListView list) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The last adapter position is the footer row, and its first child is the load-more text.
		return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
	}

	private static Callable<Boolean> rowsAre(final ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// getWrappedAdapter excludes the header and footer rows, so n counts data rows
				// only.
				return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == n;
			}
		};
	}

	/** The device's contacts: each add is one contact with its numbers. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * Each entry is one contact's numbers; its _ID is its index plus 1.
		 */
		static final List<String[]> contacts = new ArrayList<String[]>();

		static void add(String... numbers) {
			contacts.add(numbers);
		}

		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
						ContactsContract.Contacts.HAS_PHONE_NUMBER});
				for (int k = 0; k < contacts.size(); k++) {
					// HAS_PHONE_NUMBER is 0 only for a contact added without numbers.
					c.addRow(new Object[] {k + 1, contacts.get(k).length > 0 ? 1 : 0});
				}
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			// Any other URI is treated as a phone-number query for one contact. Every non-digit is
			// stripped from the selection to get the id, so "contact_id = 2" reads
			// contacts.get(1). A selection with no digits makes parseInt throw.
			int id = Integer.parseInt(selection.replaceAll("\\D", ""));
			for (String n : contacts.get(id - 1)) {
				c.addRow(new Object[] {n});
			}
			return c;
		}

		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
