package cn.lorvotro.ysdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.Activity.C0_SortActivity;
import com.braneza.ysdr.Activity.C1_ListActivity;
import com.braneza.ysdr.Activity.C3_ChallengeActivity;
import com.braneza.ysdr.Activity.C5_AssociateAddressActivity;
import com.braneza.ysdr.Activity.C6_ChallengeResultsActivity;
import com.braneza.ysdr.Activity.D1_AchievementDetailActivity;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.CHALLENGE;
import com.braneza.ysdr.protocol.TIPS;
import com.braneza.ysdr.protocol.TOPIC;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.challengesubmitRequest;
import com.braneza.ysdr.util.StringUtil;
import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 10: a challenge from the app's start to its results, and the results screen. */
public class ChallengeRunTest extends AppTest {

	/**
	 * The microphone: a faint hiss until the reader starts, then syllables of 150 to 280 ms of a
	 * voice near 400 Hz that swells and fades, with short gaps between them.
	 */
	static class Voice implements ShadowAudioRecord.AudioRecordSource {
		volatile boolean speaking;
		private final Random random = new Random(7);
		private int at, syllable = 1, voiced = 1;

		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			for (int i = 0; i + 1 < size; i += 2) {
				double v = (random.nextDouble() - 0.5) * 0.0004;
				if (speaking) {
					if (++at >= syllable) {
						at = 0;
						syllable = 1200 + random.nextInt(1040);
						voiced = syllable * 85 / 100;
					}
					double env = at < voiced ? Math.sin(Math.PI * at / voiced) : 0;
					v += 0.5 * env * Math.sin(2 * Math.PI * (360 + 80 * env) * at / 8000.0);
				}
				short s = (short) (v * 32767);
				data[offset + i] = (byte) s;
				data[offset + i + 1] = (byte) (s >> 8);
			}
			return size;
		}
	}

	private final Voice voice = new Voice();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void devices() {
		ShadowAudioRecord.setSource(voice);
		MediaFormat amr = new MediaFormat();
		amr.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		MediaCodecInfo codec = MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amr)
						.setIsEncoder(true).build()).build();
		ShadowMediaCodecList.addCodec(codec);
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> c : opened) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Opens the screen that from started last, as the system would. */
	private <T extends Activity> T follow(Activity from, Class<T> cls) {
		return open(cls, started(from, cls));
	}

	private static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private static ShadowMediaPlayer.State state(MediaPlayer p) {
		return shadowOf(p).getState();
	}

	/** Signed in on B0: challenges, the category at one position, the topic at another: C3. */
	private C3_ChallengeActivity openTopic(String phone, int category, int topic) throws Exception {
		B0_HomeActivity home = signIn(phone, "123456");
		click(home, R.id.home_challenge);
		C0_SortActivity sort = follow(home, C0_SortActivity.class);
		final ListView cats = (ListView) sort.findViewById(R.id.c0_sort_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cats.getAdapter() != null && cats.getAdapter().getCount() == 3;
			}
		});
		shadowOf(cats).populateItems();
		cats.getChildAt(category).findViewById(R.id.c0_sort_item_view).performClick();
		C1_ListActivity list = follow(sort, C1_ListActivity.class);
		final ListView topics = (ListView) list.findViewById(R.id.c1_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return topics.getAdapter() != null && topics.getAdapter().getCount() > 0;
			}
		});
		shadowOf(topics).populateItems();
		shadowOf(topics).performItemClick(topic);
		return follow(list, C3_ChallengeActivity.class);
	}

	/** Taps start on the countdown dialog and lets its 3.1 s pass; returns the numbers shown. */
	private static String countDown(Dialog count) {
		count.findViewById(R.id.start_record).performClick();
		String shown = "";
		for (int i = 0; i < 3; i++) {
			shown += ((TextView) count.findViewById(R.id.count_text)).getText();
			idleFor(1000);
		}
		idleFor(100);
		assertFalse(count.isShowing());
		return shown;
	}

	/** Real time passes for the microphone and the timer; the speeds and tips shown are noted. */
	private static void listen(C3_ChallengeActivity c3, double seconds, Set<String> speeds, Set<String> tips)
			throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			speeds.add(text(c3, R.id.speak_speed));
			tips.add(text(c3, R.id.tips));
			Thread.sleep(20);
		}
	}

	private static <T extends DataBaseModel> T row(Class<T> table, String where, int id) {
		return new Select().from(table).where(where + " = ?", id).executeSingle();
	}

	@Test
	public void challengeWithPauseIsMergedSubmittedAndLeadsThroughAchievementsAndContactsToResults()
			throws Exception {
		// 思远 (seed user 14): one counted challenge, no linked contacts; topic 春天的小河, 6 s.
		final C3_ChallengeActivity c3 = openTopic("13800000014", 0, 0);
		assertEquals("春天的小河", text(c3, R.id.challenge_title));
		assertEquals(1, row(USER.class, "USER_id", SESSION.getInstance().uid).challenge_num);
		assertEquals(0, row(TOPIC.class, "TOPIC_id", 102).is_unlock);
		Dialog count = ShadowDialog.getLatestDialog();
		List<String> tips = new ArrayList<String>();
		for (Object t : new Select().from(TIPS.class).execute()) {
			tips.add(((TIPS) t).text);
		}
		assertEquals(5, tips.size());
		assertTrue(tips.contains(((TextView) count.findViewById(R.id.tips)).getText().toString()));
		assertEquals(View.INVISIBLE, count.findViewById(R.id.star_voice).getVisibility());
		assertEquals("321", countDown(count));

		Set<String> speeds = new LinkedHashSet<String>(), tipsShown = new LinkedHashSet<String>();
		listen(c3, 1.2, speeds, tipsShown);
		voice.speaking = true;
		listen(c3, 1.5, speeds, tipsShown);
		click(c3, R.id.stop_record);
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		String left = text(c3, R.id.time_left);
		listen(c3, 0.6, speeds, tipsShown);
		assertEquals(left, text(c3, R.id.time_left));
		panel.findViewById(R.id.resume_record).performClick();
		assertFalse(panel.isShowing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(c3).peekNextStartedActivity() != null;
			}
		});
		assertTrue(speeds.toString(), speeds.size() >= 3 && speeds.contains("0"));
		assertTrue(tipsShown.toString(), tipsShown.contains("请说话") && tipsShown.size() >= 2);
		assertFalse(c3.findViewById(R.id.stop_record).isEnabled());

		List<String> granted = new ArrayList<String>();
		Intent next = shadowOf(c3).getNextStartedActivity();
		while (next.getComponent().getClassName().equals(D1_AchievementDetailActivity.class.getName())) {
			assertTrue(next.getBooleanExtra("flag", false));
			D1_AchievementDetailActivity d1 = open(D1_AchievementDetailActivity.class, next);
			granted.add(text(d1, R.id.d1_achievement_title));
			click(d1, R.id.d1_achievement_back);
			assertTrue(d1.isFinishing());
			shadowOf(c3).receiveResult(next, Activity.RESULT_CANCELED, null);
			next = shadowOf(c3).getNextStartedActivity();
		}
		assertEquals(C5_AssociateAddressActivity.class.getName(), next.getComponent().getClassName());
		C5_AssociateAddressActivity c5 = open(C5_AssociateAddressActivity.class, next);
		c5.findViewById(R.id.associate_close).performClick();
		shadowOf(c3).receiveResult(next, Activity.RESULT_CANCELED, null);
		Intent result = started(c3, C6_ChallengeResultsActivity.class);
		assertTrue(c3.isFinishing());

		int avg = result.getIntExtra("average_velocity", -1), level = result.getIntExtra("level", -1);
		ArrayList<Integer> data = result.getIntegerArrayListExtra("voice_datalist");
		assertEquals(6, data.size());
		int sum = 0;
		for (int v : data) {
			sum += v;
		}
		assertEquals(sum / 6, avg);
		assertEquals(avg >= 200 ? 3 : avg >= 160 ? 2 : avg >= 120 ? 1 : 0, level);
		assertTrue("average " + avg, level > 0);
		assertEquals(StringUtil.getObtainTitle(avg), result.getStringExtra("obtain_title"));
		assertEquals(level * 10 + avg / 20, result.getIntExtra("score", -1));
		assertTrue(result.getIntExtra("challenge_result_id", 0) > 0);
		List<String> expected = new ArrayList<String>();
		if (avg >= 200) {
			expected.add("快人快语");
		}
		if (avg >= 300) {
			expected.add("语速之王");
		}
		assertEquals(expected, granted);

		TOPIC topic = (TOPIC) result.getSerializableExtra("topic_data");
		TOPIC old = (TOPIC) result.getSerializableExtra("old_topic_data");
		assertEquals(101, topic.id);
		assertEquals(avg, topic.average_speed);
		assertTrue(topic.result.startsWith("击败了全国"));
		TOPIC saved = row(TOPIC.class, "TOPIC_id", 101);
		assertEquals(avg, saved.average_speed);
		assertEquals(level, saved.star_level);
		assertEquals(1, saved.is_challenge);
		assertEquals(topic.result, saved.result);
		assertEquals(avg, old.average_speed);
		assertEquals(1, row(TOPIC.class, "TOPIC_id", 102).is_unlock);
		assertEquals(1, row(CHALLENGE.class, "CHALLENGE_id", 1).challenge_num);
		assertEquals(2, row(USER.class, "USER_id", SESSION.getInstance().uid).challenge_num);
		assertTrue(new Select().from(challengesubmitRequest.class).execute().isEmpty());

		byte[] amr = Files.readAllBytes(new File(result.getStringExtra("amr_fielpath")).toPath());
		String bytes = new String(amr, StandardCharsets.ISO_8859_1);
		assertTrue(bytes.startsWith("#!AMR\n"));
		assertEquals(-1, bytes.indexOf("#!AMR\n", 1));
		assertTrue("length " + amr.length, amr.length > 6 + 16000 * 5);

		C6_ChallengeResultsActivity c6 = open(C6_ChallengeResultsActivity.class, result);
		assertEquals("寻找好友", text(c6, R.id.result_rank));
		assertEquals(topic.result, text(c6, R.id.result_beat));
		click(c6, R.id.result_again);
		assertTrue(started(c6, C3_ChallengeActivity.class).getSerializableExtra("TOPIC_DATA") == old);
	}
}
