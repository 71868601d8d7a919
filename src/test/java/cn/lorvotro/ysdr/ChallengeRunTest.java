/*
 * Drives the app under Robolectric through a speaking challenge: sign-in, picking a category and
 * topic, the countdown dialog, a simulated microphone feeding the take, pausing and resuming, the
 * achievement and contact screens, and the results screen. The test instance holds three pieces of
 * state. The Voice is installed as the microphone before the tests run. The MediaPlayers created
 * through the shadow's create listener are kept in creation order, so tests can count and index
 * sounds. The activity controllers that were opened are torn down after the tests. Screens are
 * opened from the intent the previous screen started. The main looper is advanced in fake time
 * (idleFor) or in real time (listen), because the microphone and timer work off the main thread.
 * Smaller tests call the word detector, voice writer, title and level bands and
 * TopicModel.changeTopicData directly.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.tarsos.dsp.AudioEvent;

import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import com.braneza.ysdr.Activity.*;
import com.braneza.ysdr.Adapter.C1_ListAdapter;
import com.braneza.ysdr.Common.SpeakWordDetector;
import com.braneza.ysdr.Common.SpeakWordHandler;
import com.braneza.ysdr.Common.VoiceFileWriter;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.model.TopicModel;
import com.braneza.ysdr.protocol.*;
import com.braneza.ysdr.util.StringUtil;
import com.external.activeandroid.DataBaseModel;
import com.external.activeandroid.query.Select;
import com.external.chart.model.LineSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A challenge from the app's start to its results, and the results screen. */
public class ChallengeRunTest extends AppTest {

	/** The microphone: a faint hiss, then (speaking) 150-280 ms syllables near 400 Hz that swell and fade. */
	static class Voice implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Volatile so that a switch made on the test thread is seen by whichever thread pulls
		 * samples through readInByteArray.
		 */
		volatile boolean speaking;
		/**
		 * A fixed seed makes the hiss and the syllable lengths the same on every run.
		 */
		private final Random random = new Random(7);
		/**
		 * at is the sample position inside the current syllable, syllable its length in samples,
		 * and voiced the sounding part. Starting with syllable = 1 means the first speaking sample
		 * draws a fresh syllable at once, because ++at reaches 1.
		 */
		private int at, syllable = 1, voiced = 1;

		/**
		 * Writes 16-bit little-endian PCM into data and always reports the whole size as read,
		 * whether or not blocking was asked for.
		 */
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			// Steps two bytes per sample; for an odd size the last byte is left untouched.
			for (int i = 0; i + 1 < size; i += 2) {
				// The hiss is at most ±0.0002 of full scale, about ±6 in 16-bit units (0.0002 ×
				// 32767 ≈ 6.5), so silence is not exactly zero.
				double v = (random.nextDouble() - 0.5) * 0.0004;
				if (speaking) {
					if (++at >= syllable) {
						at = 0;
						// 1200 to 2239 samples; at the 8000 Hz used below, that is 150 to 280 ms
						// per syllable.
						syllable = 1200 + random.nextInt(1040);
						// The last 15% is a silent gap between syllables; for example, 2000
						// samples gives 1700 voiced samples and 300 samples (37.5 ms) of gap.
						voiced = syllable * 85 / 100;
					}
					// A half sine: it rises from 0 to 1 at the middle of the voiced part and falls
					// back to 0, so each syllable swells and fades.
					double env = at < voiced ? Math.sin(Math.PI * at / voiced) : 0;
					// Amplitude peaks at 0.5 of full scale, and pitch glides from 360 Hz at the
					// edges to 440 Hz at the peak.
					v += 0.5 * env * Math.sin(2 * Math.PI * (360 + 80 * env) * at / 8000.0);
				}
				// The largest |v| is about 0.5002, so scaling by 32767 stays inside the short
				// range.
				short s = (short) (v * 32767);
				// Low byte first, then the high byte (s >> 8): little-endian order.
				data[offset + i] = (byte) s;
				data[offset + i + 1] = (byte) (s >> 8);
			}
			return size;
		}
	}

	private final Voice voice = new Voice();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * Indexed by creation order in the tests, so the order in which the app creates players
	 * matters to the assertions.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void devices() {
		microphone(voice);
		// Records each MediaPlayer the app constructs, including short sounds the tests never
		// start themselves.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
	}

	/** The microphone fed by voice, and an AMR-NB encoder (it passes data through). */
	static void microphone(Voice voice) {
		// Reads from AudioRecord now return Voice samples instead of silence.
		ShadowAudioRecord.setSource(voice);
		// Registers an encoder for AMR-NB so the app can find one in the codec list when it
		// encodes the take.
		MediaFormat amr = new MediaFormat();
		amr.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amr)
						.setIsEncoder(true).build()).build());
	}

	@After
	public void closeScreens() {
		// Stops screens still alive so their recording threads and players do not run into the
		// next test. Screens that were already destroyed are skipped so their lifecycle is not
		// driven a second time.
		for (ActivityController<?> c : opened) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and the
		// dialogs it shows on opening exist on return.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Opens the screen that from started last, as the system would. */
	private <T extends Activity> T follow(Activity from, Class<T> cls) {
		return open(cls, started(from, cls));
	}

	private static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity removes the intent from the queue, so a second call yields the
		// screen started after it. If nothing was started, the intent is null and the next line
		// throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static int image(Activity a, int id) {
		// The resource id the drawable was built from, which tests compare with R.drawable
		// constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void idleFor(long ms) {
		// Moves the fake clock forward and runs main-looper tasks due within that time. Real time
		// does not pass, so threads are not given time to work.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private static ShadowMediaPlayer.State state(MediaPlayer p) {
		return shadowOf(p).getState();
	}

	/** Signed in on B0: challenges, then the category at a position: C1's list, loaded. */
	private ListView topics(String phone, int category) throws Exception {
		// signIn comes from AppTest and lands on the home screen for that phone number.
		B0_HomeActivity home = signIn(phone, "123456");
		click(home, R.id.home_challenge);
		C0_SortActivity sort = follow(home, C0_SortActivity.class);
		ListView cats = (ListView) sort.findViewById(R.id.c0_sort_list);
		loaded(cats);
		// category is a child position, which works only after loaded() has populated the rows.
		cats.getChildAt(category).findViewById(R.id.c0_sort_item_view).performClick();
		return loaded((ListView) follow(sort, C1_ListActivity.class).findViewById(R.id.c1_list));
	}

	private ListView loaded(final ListView list) throws Exception {
		// The lists fill asynchronously, so this waits until the adapter exists and holds more
		// than one row.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 1;
			}
		});
		// Lays out the row views so that getChildAt and performItemClick find them.
		shadowOf(list).populateItems();
		return list;
	}

	private C3_ChallengeActivity openTopic(String phone, int category, int topic) throws Exception {
		ListView list = topics(phone, category);
		shadowOf(list).performItemClick(topic);
		// The list's context is the C1 screen, which started the challenge.
		return follow((Activity) list.getContext(), C3_ChallengeActivity.class);
	}

	/** Taps start on the countdown dialog and lets its 3.1 s pass; returns the numbers shown. */
	static String countDown(Dialog count) {
		count.findViewById(R.id.start_record).performClick();
		String shown = "";
		// Advances in 50 ms steps for up to 4 s of fake time, stopping as soon as the dialog
		// closes.
		for (int ms = 0; ms < 4000 && count.isShowing(); ms += 50) {
			idleFor(50);
			String now = text(count, R.id.count_text);
			// Appends a digit only when it differs from the last one appended, so repeated
			// readings of 3, 3, 2, 2, 1, 0 collapse to "3210".
			shown += shown.endsWith(now) ? "" : now;
		}
		assertFalse(count.isShowing());
		return shown;
	}

	/** Real time passes for the microphone and the timer; the speeds and tips shown are noted. */
	private static void listen(C3_ChallengeActivity c3, double seconds, Set<String> speeds, Set<String> tips)
			throws Exception {
		// Uses the wall clock because the microphone and timer post to the main looper from real
		// threads. Draining the looper every 20 ms shows their updates, and the sets keep each
		// distinct text once, in order.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			speeds.add(text(c3, R.id.speak_speed));
			tips.add(text(c3, R.id.tips));
			Thread.sleep(20);
		}
	}

	private static <T extends DataBaseModel> T row(Class<T> table, String where, int id) {
		// executeSingle gives the first row whose column equals id.
		return new Select().from(table).where(where + " = ?", id).executeSingle();
	}

	@Test
	public void challengeWithPauseIsMergedSubmittedAndLeadsThroughAchievementsAndContactsToResults()
			throws Exception {
		// 思远 (seed user 14): one counted challenge, no linked contacts; topic 春天的小河, 6 s; a device
		// whose numbers have a decimal comma.
		Locale.setDefault(Locale.GERMANY);
		// Category 0, topic 0 is the first topic of the first category; the locale set above puts
		// a decimal comma into number formatting while the challenge runs.
		final C3_ChallengeActivity c3 = openTopic("13800000014", 0, 0);
		assertEquals("春天的小河", text(c3, R.id.challenge_title));
		assertEquals(1, row(USER.class, "USER_id", SESSION.getInstance().uid).challenge_num);
		// Topic 102 starts locked; the end of the test expects this challenge to unlock it.
		assertEquals(0, row(TOPIC.class, "TOPIC_id", 102).is_unlock);
		Dialog count = ShadowDialog.getLatestDialog();
		String tip = text(count, R.id.tips);
		// The tip on the countdown dialog must match exactly one stored TIPS row.
		assertEquals(1, new Select().from(TIPS.class).where("text = ?", tip).execute().size());
		// The expert-voice button is hidden for this topic, unlike the topic in the next test.
		assertEquals(View.INVISIBLE, count.findViewById(R.id.star_voice).getVisibility());
		assertEquals("3210", countDown(count));

		Set<String> speeds = new LinkedHashSet<String>(), tipsShown = new LinkedHashSet<String>();
		// 1.2 s of hiss alone should show a speed of "0" and the silence tip, then 1.5 s of
		// syllables should raise the speed.
		listen(c3, 1.2, speeds, tipsShown);
		voice.speaking = true;
		listen(c3, 1.5, speeds, tipsShown);
		click(c3, R.id.stop_record);
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		// time_left must not move while the pause panel is up for 0.6 s.
		String left = text(c3, R.id.time_left);
		listen(c3, 0.6, speeds, tipsShown);
		assertEquals(left, text(c3, R.id.time_left));
		panel.findViewById(R.id.resume_record).performClick();
		assertFalse(panel.isShowing());
		// After resuming, the timer runs out in real time; the wait ends when C3 starts its next
		// screen.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(c3).peekNextStartedActivity() != null;
			}
		});
		// the closing sound (the only player here), started at three seconds left, played to its end
		assertEquals(1, players.size());
		assertTrue(shadowOf(players.get(0)).getCurrentPositionRaw() >= 400);
		// At least three distinct speeds, one of them "0" from the silent start.
		assertTrue(speeds.toString(), speeds.size() >= 3 && speeds.contains("0"));
		assertTrue(tipsShown.toString(), tipsShown.contains("请说话") && tipsShown.size() >= 2);
		// Once the time is up, stop can no longer be tapped.
		assertFalse(c3.findViewById(R.id.stop_record).isEnabled());

		List<String> granted = new ArrayList<String>();
		Intent next = shadowOf(c3).getNextStartedActivity();
		// C3 chains screens: each achievement screen it starts is closed, and its RESULT_CANCELED
		// is fed back to C3, which then starts the next one.
		while (next.getComponent().getClassName().equals(D1_AchievementDetailActivity.class.getName())) {
			assertTrue(next.getBooleanExtra("flag", false));
			D1_AchievementDetailActivity d1 = open(D1_AchievementDetailActivity.class, next);
			granted.add(text(d1, R.id.d1_achievement_title));
			click(d1, R.id.d1_achievement_back);
			assertTrue(d1.isFinishing());
			shadowOf(c3).receiveResult(next, Activity.RESULT_CANCELED, null);
			next = shadowOf(c3).getNextStartedActivity();
		}
		// This user has no linked contacts, so the contacts screen comes next; closing it and
		// returning its result leads to the results screen.
		assertEquals(C5_AssociateAddressActivity.class.getName(), next.getComponent().getClassName());
		C5_AssociateAddressActivity c5 = open(C5_AssociateAddressActivity.class, next);
		c5.findViewById(R.id.associate_close).performClick();
		shadowOf(c3).receiveResult(next, Activity.RESULT_CANCELED, null);
		Intent result = started(c3, C6_ChallengeResultsActivity.class);
		assertTrue(c3.isFinishing());

		int avg = result.getIntExtra("average_velocity", -1), level = result.getIntExtra("level", -1);
		ArrayList<Integer> data = result.getIntegerArrayListExtra("voice_datalist");
		// One value per second of the 6 s topic.
		assertEquals(6, data.size());
		// An integer mean; for example, 180, 200, 220, 240, 160 and 200 sum to 1200, giving 200.
		assertEquals((data.get(0) + data.get(1) + data.get(2) + data.get(3) + data.get(4) + data.get(5)) / 6, avg);
		// Level bands under the default factors: 200 and up gives 3, 160 to 199 gives 2, 121 to
		// 159 gives 1, and anything else gives 0; an average of 170 gives level 2.
		assertEquals(avg >= 200 ? 3 : avg > 120 ? (avg >= 160 ? 2 : 1) : 0, level);
		assertTrue("average " + avg, level > 0);
		assertEquals(StringUtil.getObtainTitle(avg), result.getStringExtra("obtain_title"));
		// Score is level × 10 plus avg / 20 in integer division; avg 200 at level 3 gives 30 + 10
		// = 40.
		assertEquals(level * 10 + avg / 20, result.getIntExtra("score", -1));
		assertTrue(result.getIntExtra("challenge_result_id", 0) > 0);
		// An average of 200 or more grants one achievement, and 300 or more grants a second one.
		assertEquals(avg >= 300 ? "[快人快语, 语速之王]" : avg >= 200 ? "[快人快语]" : "[]", granted.toString());

		TOPIC topic = (TOPIC) result.getSerializableExtra("topic_data");
		TOPIC old = (TOPIC) result.getSerializableExtra("old_topic_data");
		assertEquals("101 " + avg, topic.id + " " + topic.average_speed);
		assertTrue(topic.result.startsWith("击败了全国"));
		TOPIC saved = row(TOPIC.class, "TOPIC_id", 101);
		// The stored row carries the new average, level, challenged flag and the ranking text from
		// the reply.
		assertEquals(avg + " " + level + " 1 " + topic.result, saved.average_speed + " " + saved.star_level + " "
				+ saved.is_challenge + " " + saved.result);
		assertEquals(avg, old.average_speed);
		assertEquals(1, row(TOPIC.class, "TOPIC_id", 102).is_unlock);
		// The user's challenge count goes from 1 to 2.
		assertEquals(1, row(CHALLENGE.class, "CHALLENGE_id", 1).challenge_num);
		assertEquals(2, row(USER.class, "USER_id", SESSION.getInstance().uid).challenge_num);
		// No challengesubmitRequest rows remain stored after the submission.
		assertTrue(new Select().from(challengesubmitRequest.class).execute().isEmpty());

		// "amr_fielpath" is the extra key spelled as the app uses it.
		byte[] amr = Files.readAllBytes(new File(result.getStringExtra("amr_fielpath")).toPath());
		// The header sits at offset 0 and nowhere later, so the takes before and after the pause
		// were merged under one header.
		assertEquals(0, new String(amr, StandardCharsets.ISO_8859_1).lastIndexOf("#!AMR\n"));
		// The registered encoder passes PCM through at 16000 bytes per second (8000 samples of 2
		// bytes), so this requires more than 5 s of audio after the 6-byte header.
		assertTrue("length " + amr.length, amr.length > 6 + 16000 * 5);

		C6_ChallengeResultsActivity c6 = open(C6_ChallengeResultsActivity.class, result);
		// With no linked contacts, the rank text asks the user to find friends instead of showing
		// a position.
		assertEquals("寻找好友", text(c6, R.id.result_rank));
		assertEquals(topic.result, text(c6, R.id.result_beat));
	}

	@Test
	public void countdownPlaysTheExpertVoiceAndThePanelStartsAgainOrCancels() throws Exception {
		// Category 2, topic 0 has an expert recording, so the star button is shown.
		C3_ChallengeActivity c3 = openTopic("13800000014", 2, 0);
		assertEquals("四和十", text(c3, R.id.challenge_title));
		final Dialog count = ShadowDialog.getLatestDialog();
		View star = count.findViewById(R.id.star_voice);
		assertEquals(View.VISIBLE, star.getVisibility());
		// Two rounds: the first tap starts a player and the second tap during playback ends it;
		// then a fresh player is left to play out in 1.5 s of fake time. Both rounds must restore
		// the label and the play icon.
		for (int tap = 0; tap < 2; tap++) {
			star.performClick();
			assertEquals("播音员示范", text(count, R.id.star_voice_from));
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !players.isEmpty() && state(players.get(players.size() - 1)) == ShadowMediaPlayer.State.STARTED;
				}
			});
			if (tap == 0) {
				star.performClick();
				assertEquals(ShadowMediaPlayer.State.END, state(players.get(0)));
			} else {
				idleFor(1500);
			}
			assertEquals("听达人之声", text(count, R.id.star_voice_from));
			assertEquals(R.drawable.ico_play, shadowOf(((ImageView) count.findViewById(R.id.star_voice_icon)).getDrawable())
					.getCreatedFromResId());
		}
		// The second player, having played to its end, is left in IDLE rather than released.
		assertEquals(ShadowMediaPlayer.State.IDLE, state(players.get(1)));

		assertEquals("3210", countDown(count));
		voice.speaking = true;
		// 1.8 s of speech moves the timer off 5 before the pause.
		listen(c3, 1.8, new LinkedHashSet<String>(), new LinkedHashSet<String>());
		assertFalse("5".equals(text(c3, R.id.time_left)));
		click(c3, R.id.stop_record);
		// Starting again from the panel shows a new countdown dialog and resets the timer to the
		// full 5 s.
		ShadowDialog.getLatestDialog().findViewById(R.id.start_again).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != count && again.isShowing());
		assertEquals("5", text(c3, R.id.time_left));
		assertEquals("3210", countDown(again));
		click(c3, R.id.stop_record);
		// Cancelling from the panel finishes C3 without starting any other screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_record).performClick();
		assertTrue(c3.isFinishing());
		assertEquals(null, shadowOf(c3).getNextStartedActivity());
	}

	@Test
	public void leftDuringTheCountdownAndResumedBeforeItsEndTheTakeRunsOn() throws Exception {
		// A hand-built 5 s topic with an empty expert path, so no database rows are needed.
		TOPIC topic = new TOPIC();
		topic.challenge_time = 5;
		topic.expert = "";
		ActivityController<C3_ChallengeActivity> c = Robolectric.buildActivity(C3_ChallengeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), C3_ChallengeActivity.class).putExtra("TOPIC_DATA", topic));
		opened.add(c.setup());
		Dialog count = ShadowDialog.getLatestDialog();
		count.findViewById(R.id.start_record).performClick();
		// 1 s into the 3.1 s countdown, the screen leaves the foreground, which brings up the
		// pause panel.
		idleFor(1000);
		c.pause().stop();
		Dialog panel = ShadowDialog.getLatestDialog();
		c.restart().resume();
		panel.findViewById(R.id.resume_record).performClick();
		// past the time the countdown would have ended
		idleFor(2500);
		// The countdown has closed and recording can be stopped, yet no results screen has
		// started, so the take carried on after the resume.
		assertFalse(count.isShowing());
		assertTrue(c.get().findViewById(R.id.stop_record).isEnabled());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void theExpertVoiceTappedAgainWhileItPreparesStopsWithoutACrash() throws Exception {
		final CountDownLatch preparing = new CountDownLatch(1), tapped = new CountDownLatch(1);
		final Throwable[] crash = new Throwable[1];
		final Thread[] worker = new Thread[1];
		// The provider runs on the thread preparing the expert player. It records that thread,
		// catches exceptions escaping it, and blocks it until the second tap so the tap lands
		// mid-preparation.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				worker[0] = Thread.currentThread();
				worker[0].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						crash[0] = e;
					}
				});
				preparing.countDown();
				try {
					tapped.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				// A 400 ms duration with no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(400, 0);
			}
		});
		TOPIC topic = new TOPIC();
		topic.expert = "http://127.0.0.1/expert-201.wav";
		topic.voice_from = "播音员示范";
		open(C3_ChallengeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), C3_ChallengeActivity.class).putExtra("TOPIC_DATA", topic));
		Dialog count = ShadowDialog.getLatestDialog();
		count.findViewById(R.id.star_voice).performClick();
		// Waits until preparation has actually begun before tapping again.
		assertTrue(preparing.await(5, TimeUnit.SECONDS));
		count.findViewById(R.id.star_voice).performClick();
		tapped.countDown();
		// Once released, the worker finishes preparing; no exception may have escaped it, and the
		// label must be back to its idle text.
		worker[0].join(5000);
		assertEquals(null, crash[0]);
		assertEquals("听达人之声", text(count, R.id.star_voice_from));
	}

	@Test
	public void resultsShowStarsSpeedScoreRankChartAndPlayAgainContinueOrShare() throws Exception {
		// 小明 (seed user 1) has linked contacts and 210 字/分 on 春天的小河.
		ListView list = topics("13800000001", 0);
		// The adapter's list holds the stored topic rows; the first is 春天的小河.
		TOPIC old = ((C1_ListAdapter) list.getAdapter()).list.get(0);
		assertEquals(210, old.average_speed);
		TOPIC topic = new TOPIC();
		// A JSON round trip gives a separate TOPIC, so changing its speed leaves old untouched.
		topic.fromJson(old.toJson());
		topic.average_speed = 260;
		File take = new File(YSDRAppConst.FILEPATH + "/voice/take.amr");
		take.getParentFile().mkdirs();
		// A take holding only the AMR header is enough to be played.
		Files.write(take.toPath(), "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
		Intent it = new Intent(list.getContext(), C6_ChallengeResultsActivity.class).putExtra("old_topic_data", old)
				.putExtra("topic_data", topic).putExtra("obtain_title", StringUtil.getObtainTitle(260))
				.putExtra("score", 33).putExtra("average_velocity", 260).putExtra("level", 2)
				.putExtra("amr_fielpath", take.getPath()).putExtra("voice_datalist", new ArrayList<Integer>(Arrays.asList(200, 220, 240, 260, 280, 300, 320)))
				.putExtra("challenge_result_id", 7);

		C6_ChallengeResultsActivity c6 = open(C6_ChallengeResultsActivity.class, it);
		assertTrue(old.friends_ranking > 0);
		// The seven texts are joined with spaces so one assertion compares them all before the 3 s
		// of animation.
		assertEquals("6 要求：200字/分 二八自行车的速度 获得33积分 好友排名第" + old.friends_ranking + "名 " + old.result + " 恭喜您！挑战成功",
				text(c6, R.id.result_average_speed) + " " + text(c6, R.id.result_claim) + " " + text(c6, R.id.result_nickname)
						+ " " + text(c6, R.id.result_score) + " " + text(c6, R.id.result_rank) + " "
						+ text(c6, R.id.result_beat) + " " + text(c6, R.id.result_chall_result));
		idleFor(3000);
		assertEquals("260", text(c6, R.id.result_average_speed));
		// Level 2 lights two of the three stars.
		assertEquals(Arrays.asList(R.drawable.c1_star_yellow, R.drawable.c1_star_yellow, R.drawable.c1_star_grey),
				Arrays.asList(image(c6, R.id.result_star_one), image(c6, R.id.result_star_two), image(c6, R.id.result_star_three)));
		// two stars, two sounds, both ended: one tap plays the recording, the next stops it
		assertEquals(2, players.size());
		click(c6, R.id.result_play);
		assertEquals(R.drawable.c6_pause, image(c6, R.id.result_play));
		// Index 2 is the third player created: the recording's, after the two star sounds.
		MediaPlayer player = players.get(2);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
		click(c6, R.id.result_play);
		assertEquals(ShadowMediaPlayer.State.END, state(player));
		assertEquals(R.drawable.c6_play, image(c6, R.id.result_play));

		View chart = c6.findViewById(R.id.result_linebarchart);
		// The chart keeps its line sets and axis values in private fields, read by reflection.
		LineSet line = ((List<LineSet>) field(chart, "mSets")).get(0);
		String points = "";
		for (int i = 0; i < line.size(); i++) {
			points += (int) line.getEntry(i).getValue() + " ";
		}
		// The seven values come first, followed by an eighth point of 300 or 320.
		assertTrue(points, points.matches("200 220 240 260 280 300 320 (300|320) "));
		// 351 is three steps of 117.
		assertEquals("351 117", field(chart, "mMaxAxisValue") + " " + field(chart, "mAxisStep"));

		click(c6, R.id.result_layout_rank);
		// Identity comparison: the ranking screen gets the same topic object that was passed in,
		// not a copy.
		assertTrue(started(c6, E1_FriendRankingActivity.class).getSerializableExtra("topic_data") == topic);
		click(c6, R.id.result_share);
		Intent share = started(c6, WXEntryActivity.class);
		assertEquals("1 7 260 二八自行车的速度 春天的小河 " + old.result, share.getIntExtra("share_type", 0) + " "
				+ share.getIntExtra("share_id", 0) + " " + share.getIntExtra("average_velocity", 0) + " "
				+ share.getStringExtra("obtain_title") + " " + share.getStringExtra("topic_title") + " "
				+ share.getStringExtra("topic_result"));
		click(c6, R.id.result_again);
		assertTrue(started(c6, C3_ChallengeActivity.class).getSerializableExtra("TOPIC_DATA") == topic);
		assertTrue(c6.isFinishing());

		// The same intent, reused with a failing speed and level 0; after a failure, the again
		// button passes the old topic instead of the new one.
		it.putExtra("average_velocity", 150).putExtra("level", 0);
		C6_ChallengeResultsActivity failed = open(C6_ChallengeResultsActivity.class, it);
		idleFor(3000);
		assertEquals("真遗憾！挑战失败", text(failed, R.id.result_chall_result));
		assertEquals(R.drawable.c1_star_grey, image(failed, R.id.result_star_one));
		click(failed, R.id.result_again);
		assertTrue(started(failed, C3_ChallengeActivity.class).getSerializableExtra("TOPIC_DATA") == old);
		C6_ChallengeResultsActivity done = open(C6_ChallengeResultsActivity.class, it);
		// Continue finishes the results screen and starts nothing.
		click(done, R.id.result_continues);
		assertTrue(done.isFinishing());
		assertEquals(null, shadowOf(done).getNextStartedActivity());
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Frames of 72 samples, 3 to a group; each value fills one group. */
	private static AudioEvent groups(int repeat, double... values) {
		// 216 samples per value; values cycle, and the whole cycle repeats repeat times. For
		// example, groups(2, 0.2, -0.2) gives 864 samples: 0.2, -0.2, 0.2 and -0.2, each 216 long.
		float[] buffer = new float[216 * values.length * repeat];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (float) values[i / 216 % values.length];
		}
		return new AudioEvent(buffer);
	}

	@Test
	public void wordDetectorCountsTurnsAndHoldsAtMostFourPerDetection() throws Exception {
		// Up-down once; ten up-down cycles (20 turns); six loud groups; four silent groups; and
		// one loud group followed by six silent ones.
		AudioEvent[] takes = { groups(2, 0.2, -0.2), groups(10, 0.2, -0.2), groups(6, 0.2), groups(4, 0),
				groups(1, 0.2, 0, 0, 0, 0, 0, 0) };
		final double[][] onsets = new double[5][];
		SpeakWordDetector[] detectors = new SpeakWordDetector[5];
		for (int k = 0; k < 5; k++) {
			final int d = k;
			detectors[k] = new SpeakWordDetector();
			// Silence averages 0 with a 0.03 threshold, so 0.2 and -0.2 count as sound and 0 as
			// silence.
			detectors[k].setSilenceAvgAndThreshold(0, 0.03);
			detectors[k].setHandler(new SpeakWordHandler() {
				public void handleOnset(int num, double speed, long duration, double average) {
					onsets[d] = new double[] { num, speed, duration };
				}
			});
			detectors[k].process(takes[k]);
		}
		// Nothing is reported while the sound lasts.
		assertEquals(Arrays.asList(null, null, null, null, null), Arrays.asList(onsets));
		// At least 350 ms of real time separates the detectors' start from the silent group that
		// closes each detection.
		Thread.sleep(350);
		for (SpeakWordDetector detector : detectors) {
			detector.process(groups(1, 0));
		}
		// up-down-up is a word; 20 turns would be 9 words, capped at 4; six non-silent groups are a word;
		// a loud group, then silence, is no word
		assertEquals(Arrays.asList(1.0, 4.0, 1.0, 0.0, 0.0),
				Arrays.asList(onsets[0][0], onsets[1][0], onsets[2][0], onsets[3][0], onsets[4][0]));
		// words per minute since the detector began; above 600 it is put between 500 and 600
		double one = onsets[0][1], four = onsets[1][1];
		// One word over at least 350 ms is at most 60000 / 350 ≈ 171.4 words per minute.
		assertTrue(one > 0 && one <= 60000 / 350.0);
		// Four words read as four times the one-word speed, unless that would exceed 600, in which
		// case the speed lands between 500 and 600.
		assertTrue(four <= 600 && (four >= 500 || Math.abs(four - 4 * one) < 2));
		assertEquals(0, onsets[3][1], 0);
		assertEquals(0, onsets[0][2], 0);
	}

	@Test
	public void theVoiceWriterOnStorageItCannotWriteStillTellsTheTakesEnd() throws Exception {
		final List<String> told = new ArrayList<String>();
		String folder = YSDRAppConst.FILEPATH;
		// the app's folder is a file: no voice folder, the PCM file cannot be opened
		File blocked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ysdr");
		assertTrue(blocked.createNewFile());
		// FILEPATH is static and shared, so it is put back in the finally block even if the writer
		// throws.
		YSDRAppConst.FILEPATH = blocked.getPath();
		try {
			VoiceFileWriter writer = new VoiceFileWriter();
			writer.setHandler(new VoiceFileWriter.VoiceFileWriterHandler() {
				public void finishVoiceRecord(String amrPath) {
					told.add(amrPath);
				}
			});
			writer.process(groups(1, 0.2));
			writer.processingFinished();
		} finally {
			YSDRAppConst.FILEPATH = folder;
		}
		// Even with nothing written, the handler is called exactly once, with a path under the
		// blocked folder's voice directory.
		assertEquals(1, told.size());
		assertTrue(told.get(0), told.get(0).startsWith(blocked.getPath() + "/voice/"));
	}

	@Test
	public void titlesFollowTheSpeedBands() {
		int[] starts = { Integer.MIN_VALUE, 100, 200, 300, 350, 400, 450, 475, 500, 525, 550 };
		String[] titles = { "你有在说话吗", "速度是爬行的乌龟", "二八自行车的速度", "快的像奔跑的蹦蹦", "语速如风中凌乱的哈士奇",
				"语速是奔驰的猎豹", "疯狂飙车言值爆表", "语速堪比和谐号", "速度中的战斗机", "快成一道闪电", "超越光速" };
		for (int i = 0; i < titles.length; i++) {
			// Checks the first and last speed of each band; for example, 200 and 299 must both
			// give the third title. The last band runs up to Integer.MAX_VALUE.
			int last = i + 1 < starts.length ? starts[i + 1] - 1 : Integer.MAX_VALUE;
			assertEquals(titles[i], StringUtil.getObtainTitle(starts[i]));
			assertEquals(titles[i], StringUtil.getObtainTitle(last));
		}
	}

	@Test
	public void levelBandsFollowClaimAndFactorsAndVoiceDataIsPaddedToTheTime() {
		SESSION session = SESSION.getInstance();
		// SESSION is a singleton shared by the tests, so its factors are restored in finally.
		float[] saved = { session.level_one, session.level_two, session.level_three };
		try {
			session.level_one = 0.6f;
			session.level_two = 0.8f;
			session.level_three = 1.0f;
			TOPIC topic = new TOPIC();
			topic.claim = 200;
			topic.challenge_time = 3;
			topic.expert = "";
			// A 3 s topic with a claim of 200 gives bands at 120, 160 and 200.
			C3_ChallengeActivity c3 = open(C3_ChallengeActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), C3_ChallengeActivity.class).putExtra("TOPIC_DATA", topic));
			// 200 * 0.6f rounds to a float just above 120, so 120 itself is still level 0
			int[] speeds = { 0, 120, 121, 159, 160, 199, 200, 600 };
			int[] levels = { 0, 0, 1, 1, 2, 2, 3, 3 };
			for (int i = 0; i < speeds.length; i++) {
				assertEquals("speed " + speeds[i], levels[i], c3.getLevel(speeds[i]));
			}
			// voiceData holds one whole number per second of the 3 s topic, joined by commas.
			c3.detectVoice(120.7);
			c3.detectVoice(300);
			assertEquals("120,120,120", c3.voiceData());
		} finally {
			session.level_one = saved[0];
			session.level_two = saved[1];
			session.level_three = saved[2];
		}
	}

	private static TOPIC topic(int id, int parent, int offline, int unlock) {
		TOPIC t = new TOPIC();
		t.id = id;
		t.parent_id = parent;
		t.offline = offline;
		t.is_unlock = unlock;
		t.result = "";
		// Saved so that changeTopicData can find and update the row by id.
		t.save();
		return t;
	}

	@Test
	public void changeTopicDataUnlocksTheNextCountsOnceAndKeepsTheBest() {
		// Three topics of challenge 9, in a chain under the same parent; only the first starts
		// unlocked.
		TOPIC first = topic(1, 9, 1, 1), second = topic(2, 9, 1, 0), third = topic(3, 9, 1, 0);
		CHALLENGE challenge = new CHALLENGE();
		challenge.id = 9;
		challenge.total = 2;
		challenge.challenge_num = 1;
		challenge.save();
		TOPIC reply = new TOPIC();
		reply.friends_ranking = 3;
		reply.result = "击败了全国50%的用户";
		TopicModel model = new TopicModel(RuntimeEnvironment.getApplication());
		// The first challenge of topic 1 stores its speed, stars, the reply's ranking and result,
		// unlocks topic 2, and raises the count from 1 to 2.
		model.changeTopicData(first, 150, 2, reply);
		TOPIC row = row(TOPIC.class, "TOPIC_id", 1);
		assertEquals("150 2 3 1 " + reply.result, row.average_speed + " " + row.star_level + " " + row.friends_ranking
				+ " " + row.is_challenge + " " + row.result);
		assertEquals(1, row(TOPIC.class, "TOPIC_id", 2).is_unlock);
		assertEquals(2, row(CHALLENGE.class, "CHALLENGE_id", 9).challenge_num);
		// Topic 2 unlocks topic 3, but the count stays at 2 for a challenge of 2 topics.
		model.changeTopicData(second, 100, 1, reply);
		assertEquals(1, row(TOPIC.class, "TOPIC_id", 3).is_unlock);
		assertEquals(2, row(CHALLENGE.class, "CHALLENGE_id", 9).challenge_num);
		reply.friends_ranking = 9;
		// A worse retry (120 < 150) keeps the stored best, and the ranking stays 3 even though the
		// reply now says 9.
		model.changeTopicData(row(TOPIC.class, "TOPIC_id", 1), 120, 1, reply);
		row = row(TOPIC.class, "TOPIC_id", 1);
		assertEquals("150 2 3", row.average_speed + " " + row.star_level + " " + row.friends_ranking);
		// Even a level-0 first attempt stores its speed.
		model.changeTopicData(third, 90, 0, reply);
		assertEquals(90, row(TOPIC.class, "TOPIC_id", 3).average_speed);
		// Topic 4 has offline 0, and its average stays 0 after the call.
		model.changeTopicData(topic(4, 9, 0, 1), 300, 3, reply);
		assertEquals(0, row(TOPIC.class, "TOPIC_id", 4).average_speed);
	}
}
