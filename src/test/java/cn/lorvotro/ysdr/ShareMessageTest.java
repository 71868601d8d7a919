/*
 * Drives the app end to end under Robolectric against the inherited test server. It covers sharing
 * from the share screen, the message list with its refresh and paging, the score screen, in-app
 * web pages, the offline mock sign-in, and two plain helpers for relative times and session query
 * parameters. Each test signs in, taps views by id, and follows the intent that each screen
 * starts, building the target activity from that intent. Results that arrive in the background,
 * such as server records or list rows, are awaited with waitUntil. Static switches changed by some
 * tests are reset after every test by restoreSettings.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import com.ZalteZa.Utils.TimeUtil;
import com.ZalteZa.Utils.Utils;
import com.ZalteZa.model.BeeQuery;
import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.Activity.D1_AchievementDetailActivity;
import com.braneza.ysdr.Activity.G0_SettingActivity;
import com.braneza.ysdr.Activity.H0_ScoreActivity;
import com.braneza.ysdr.Activity.I0_MessageActivity;
import com.braneza.ysdr.Activity.J0_MasterActivity;
import com.braneza.ysdr.SESSION;
import com.external.maxwin.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.share.WeiboClientSettings;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXClientSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing, messages, score, web pages and the mock environment. */
public class ShareMessageTest extends AppTest {

	/**
	 * Login used by most tests here, and the key under which server.shares lists that account's
	 * reported shares.
	 */
	private static final String XIAOMING = "13800000001";

	/**
	 * These switches are static and outlive a single test. Each one is put back to its default
	 * after every test: both share clients installed and answering OK, real BeeQuery requests, and
	 * network image downloads allowed.
	 */
	@After
	public void restoreSettings() {
		WXClientSettings.installed = true;
		WXClientSettings.answerCode = BaseResp.ErrCode.ERR_OK;
		WeiboClientSettings.installed = true;
		WeiboClientSettings.answerCode = WBConstants.ErrorCode.ERR_OK;
		BeeQuery.mock = false;
		ImageLoader.getInstance().denyNetworkDownloads(false);
	}

	// ---- sharing ------------------------------------------------------------------------------

	@Test
	public void sharesAnInviteTheAchievementItGrantsAndAResult() throws Exception {
		B0_HomeActivity home = signIn(XIAOMING, "123456");
		click(home, R.id.home_setting);
		ActivityController<G0_SettingActivity> settings = open(home, G0_SettingActivity.class);
		click(settings.get(), R.id.setting_invite);
		// answer opens the share screen from the intent that settings started, taps the channel
		// and delivers the client's reply to the same screen.
		final WXEntryActivity invite = answer(open(settings.get(), WXEntryActivity.class), R.id.shareTo_wechat);
		assertEquals("分享成功", lastToast());
		assertTrue(invite.isFinishing());
		// The achievement screen is started some time after the reply, not at once, so the test
		// waits for a started activity before reading it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(invite).peekNextStartedActivity() != null;
			}
		});
		D1_AchievementDetailActivity detail = next(invite, D1_AchievementDetailActivity.class);
		assertEquals("乐于分享", text(detail, R.id.d1_achievement_title));
		// The server records each share as "index:kind", with ":id" added for achievements and
		// results.
		assertEquals(Arrays.asList("0:invite"), server.shares(XIAOMING));

		click(detail, R.id.d1_achievement_share);
		answer(open(detail, WXEntryActivity.class), R.id.shareTo_friends);
		// The achievement share is reported in the background, so the test waits until the server
		// holds two records.
		waitForShares(2);

		// The results screen starts sharing with these extras (challenge_result_id 1 is his 210 on
		// topic 101).
		Intent result = new Intent(home, WXEntryActivity.class).putExtra("share_type", 1).putExtra("share_id", 1)
				.putExtra("average_velocity", 210).putExtra("obtain_title", "伶牙俐齿")
				.putExtra("topic_title", "春天的小河").putExtra("topic_result", "击败了全国66%的用户");
		// Builds the share screen straight from result extras. share_type 1 with share_id 1 is
		// recorded as "2:result:1".
		answer(Robolectric.buildActivity(WXEntryActivity.class, result).setup(), R.id.shareTo_weibo);
		assertEquals("分享成功", lastToast());
		waitForShares(3);
		// Records keep the order in which they were reported. The achievement shared from the
		// detail screen is reported with id 5.
		assertEquals(Arrays.asList("0:invite", "1:achievement:5", "2:result:1"), server.shares(XIAOMING));
		settings.destroy();
	}

	@Test
	public void cancelledRefusedOrImpossibleSharesReportNothing() throws Exception {
		B0_HomeActivity home = signIn(XIAOMING, "123456");
		click(home, R.id.home_setting);
		ActivityController<G0_SettingActivity> settings = open(home, G0_SettingActivity.class);

		// Each answer code is set before the tap that reads it. Every code below leads to its own
		// toast and to no record.
		WXClientSettings.answerCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		assertTrue(answer(invite(settings), R.id.shareTo_friends).isFinishing());
		assertEquals("取消分享", lastToast());
		WXClientSettings.answerCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		answer(invite(settings), R.id.shareTo_wechat);
		assertEquals("分享被拒绝", lastToast());
		WeiboClientSettings.answerCode = WBConstants.ErrorCode.ERR_CANCEL;
		answer(invite(settings), R.id.shareTo_weibo);
		assertEquals("取消分享", lastToast());
		WeiboClientSettings.answerCode = WBConstants.ErrorCode.ERR_FAIL;
		answer(invite(settings), R.id.shareTo_weibo);
		assertEquals("分享失败", lastToast());
		// Weibo reports result and achievement shares only: an invite that went out is not sent.
		WeiboClientSettings.answerCode = WBConstants.ErrorCode.ERR_OK;
		answer(invite(settings), R.id.shareTo_weibo);
		assertEquals("分享成功", lastToast());

		// With the WX client absent, both WX channels only toast. No intent is started and the
		// screen stays open.
		WXClientSettings.installed = false;
		WXEntryActivity open = invite(settings).get();
		click(open, R.id.shareTo_wechat);
		assertEquals("未安装微信客户端", lastToast());
		click(open, R.id.shareTo_friends);
		assertEquals("未安装微信客户端", lastToast());
		assertNull(shadowOf(open).getNextStartedActivity());
		assertFalse(open.isFinishing());

		// Without the Weibo client, a dialog appears. Cancelling it shows the cancellation toast,
		// but only after the main looper has run the callbacks it posted, hence the idle call.
		WeiboClientSettings.installed = false;
		WXEntryActivity noWeibo = invite(settings).get();
		click(noWeibo, R.id.shareTo_weibo);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已取消下载微博客户端", lastToast());
		assertNull(shadowOf(noWeibo).getNextStartedActivity());

		// The server takes only the caller's own results: challenge_result_id 4 is 小红's.
		WXClientSettings.installed = true;
		WXClientSettings.answerCode = BaseResp.ErrCode.ERR_OK;
		Intent foreign = new Intent(home, WXEntryActivity.class).putExtra("share_type", 1).putExtra("share_id", 4)
				.putExtra("average_velocity", 250).putExtra("topic_title", "春天的小河").putExtra("topic_result", "");
		// The invite is shared after the foreign result. Once its record arrives, the list holds
		// only the invite, so neither the foreign result nor any refused, cancelled or failed
		// share above was kept.
		answer(Robolectric.buildActivity(WXEntryActivity.class, foreign).setup(), R.id.shareTo_wechat);
		answer(invite(settings), R.id.shareTo_wechat);
		waitForShares(1);
		assertEquals(Arrays.asList("0:invite"), server.shares(XIAOMING));
		settings.destroy();
	}

	/** What the share screen does with a loaded photo: noise stays above the thumbnail size even at quality 0. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLargeAchievementPhotoIsCompressedAsFarAsItGoes() {
		// NATIVE graphics mode gives real pixels and real compression. Random opaque noise barely
		// compresses, so lowering quality alone cannot bring it down to the thumbnail size.
		int[] noise = new int[1200 * 1200];
		Random random = new Random(1);
		// OR-ing in 0xff000000 makes every pixel fully opaque.
		for (int k = 0; k < noise.length; k++) noise[k] = random.nextInt() | 0xff000000;
		Bitmap photo = WXEntryActivity.drawBg4Bitmap(0xffffffff, Bitmap.createBitmap(noise, 1200, 1200, Bitmap.Config.ARGB_8888));
		// comp is private and static, so it is called by reflection.
		Bitmap thumb = ReflectionHelpers.callStaticMethod(WXEntryActivity.class, "comp", ClassParameter.from(Bitmap.class, photo));
		// The width stays at 1200, so the photo comes back at full size rather than scaled.
		assertEquals(1200, thumb.getWidth());
	}

	// ---- messages -----------------------------------------------------------------------------

	@Test
	public void messagesPageRefreshOpenLinksAndShowSavedOnesOffline() throws Exception {
		B0_HomeActivity home = signIn(XIAOMING, "123456");
		click(home, R.id.home_message);
		final I0_MessageActivity messages = next(home, I0_MessageActivity.class);
		final XListView list = (XListView) messages.findViewById(R.id.message_list);
		// The first page holds 20 of the server's 25 messages.
		waitForRows(list, 20);
		assertEquals("欢迎来到语速挑战，大声读出来吧！（第25期）", text(row(list, 0), R.id.message_item_cont));
		// Times are shown relative to now, as in timeAgoBands.
		assertEquals("刚刚", text(row(list, 0), R.id.message_item_time));
		assertEquals("7小时前", text(row(list, 1), R.id.message_item_time));
		// While the drag is held past the threshold, the header shows its refreshing text. It
		// returns to its idle text once the refresh ends, and the refresh reloads the same first
		// page of 20.
		pull(list);
		assertEquals("正在刷新...", header(list).getText().toString());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return header(list).getText().toString().equals("下拉刷新");
			}
		});
		assertEquals(20, rows(list).getCount());
		// Loading more adds the last 5 rows. With none left, the footer is hidden.
		loadMore(list);
		waitForRows(list, 25);
		assertFalse(footerShown(list));

		// Row 1 carries a link that opens with uid and sid appended. Row 0 has none, so tapping it
		// starts nothing.
		row(list, 1).findViewById(R.id.message_item_view).performClick();
		J0_MasterActivity page = next(messages, J0_MasterActivity.class);
		assertTrue(shadowOf(web(page)).getLastLoadedUrl().startsWith(server.baseUrl() + "/files/notice.html?uid=1&sid="));
		row(list, 0).findViewById(R.id.message_item_view).performClick();
		assertNull(shadowOf(messages).getNextStartedActivity());

		// A refresh with no messages empties the list; the next one with messages fills it again.
		List<Object> held = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "store"), "messages");
		// A copy is kept so the server's message list can be emptied and later refilled in place.
		List<Object> all = new ArrayList<Object>(held);
		held.clear();
		pull(list);
		// An empty answer leaves the list without an adapter, which rows reports as null.
		waitUntil(() -> rows(list) == null);
		held.addAll(all);
		pull(list);
		waitForRows(list, 20);

		// With the server down, the screen shows the rows saved from the last successful load,
		// with a network error toast and no footer.
		server.stop();
		click(home, R.id.home_message);
		XListView offline = (XListView) next(home, I0_MessageActivity.class).findViewById(R.id.message_list);
		waitForRows(offline, 20);
		assertEquals("网络错误，请检查网络设置", lastToast());
		assertEquals("欢迎来到语速挑战，大声读出来吧！（第25期）", text(row(offline, 0), R.id.message_item_cont));
		assertFalse(footerShown(offline));
	}

	@Test
	public void loadMoreAfterRefreshAsksPageTwoAndUnreadCountsPastTheNewestSaved() throws Exception {
		signIn(XIAOMING, "123456");
		// A separate controller lets home be paused, stopped and later restarted, which refreshes
		// its unread count.
		ActivityController<B0_HomeActivity> home = Robolectric.buildActivity(B0_HomeActivity.class).setup();
		// Nothing is saved yet, so all 25 server messages count as unread.
		waitForUnread(home.get(), "未读 25");
		click(home.get(), R.id.home_message);
		home.pause().stop();
		I0_MessageActivity messages = next(home.get(), I0_MessageActivity.class);
		XListView list = (XListView) messages.findViewById(R.id.message_list);
		waitForRows(list, 20);
		loadMore(list);
		waitForRows(list, 25);
		// A refresh goes back to page one with 20 rows and shows the footer again.
		pull(list);
		waitForRows(list, 20);
		assertTrue(footerShown(list));
		// The next load asks for page two, not page three, so the 25 rows are all distinct.
		loadMore(list);
		waitForRows(list, 25);
		Set<String> seen = new HashSet<String>();
		for (int k = 0; k < 25; k++) seen.add(text(row(list, k), R.id.message_item_cont));
		assertEquals(25, seen.size());
		messages.finish();
		home.restart().start().resume();
		// Restarting home recounts unread messages against the newest saved one, leaving none.
		waitForUnread(home.get(), "");
	}

	// ---- score --------------------------------------------------------------------------------

	@Test
	public void scoreShowsTheSavedFiguresThenTheServersAndOpensTheMall() throws Exception {
		B0_HomeActivity home = signIn(XIAOMING, "123456");
		click(home, R.id.home_score);
		final H0_ScoreActivity first = next(home, H0_ScoreActivity.class);
		// The score reads "0" until the figures load.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !text(first, R.id.score_usable_score).equals("0");
			}
		});
		int score = Integer.parseInt(text(first, R.id.score_usable_score));
		assertTrue(text(first, R.id.score_describe_score).startsWith("积分规则"));

		// An invite share earns 乐于分享 (10 points) on the server.
		click(home, R.id.home_setting);
		ActivityController<G0_SettingActivity> settings = open(home, G0_SettingActivity.class);
		answer(invite(settings), R.id.shareTo_wechat);
		waitForShares(1);
		settings.destroy();

		click(home, R.id.home_score);
		// Only create() runs, so the saved figure can be checked before resuming fetches the
		// server's.
		ActivityController<H0_ScoreActivity> second = Robolectric.buildActivity(H0_ScoreActivity.class,
				shadowOf(home).getNextStartedActivity()).create();
		final H0_ScoreActivity shown = second.get();
		assertEquals(String.valueOf(score), text(shown, R.id.score_usable_score));
		second.start().resume().visible();
		final String now = String.valueOf(score + 10);
		// After the invite, the server's figure is the old score plus 10. For example, 120 becomes
		// 130.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(shown, R.id.score_usable_score).equals(now);
			}
		});
		assertEquals("累计积分 " + now, text(shown, R.id.score_total_score));

		click(shown, R.id.score_awarding_score);
		J0_MasterActivity mall = next(shown, J0_MasterActivity.class);
		assertTrue(shadowOf(web(mall)).getLastLoadedUrl().startsWith("http://shop.example/mall/index?uid=1&sid="));
	}

	// ---- web pages ----------------------------------------------------------------------------

	@Test
	public void webPageGetsUidAndSidTitleAndNavigates() throws Exception {
		B0_HomeActivity home = signIn(XIAOMING, "123456");
		click(home, R.id.home_expert);
		J0_MasterActivity page = next(home, J0_MasterActivity.class);
		WebView web = web(page);
		// Sign-in leaves a non-empty sid, which every page URL carries.
		String sid = SESSION.getInstance().sid;
		assertTrue(sid.length() > 0);
		assertEquals("http://www.sample-app.example/expert?uid=1&sid=" + sid, shadowOf(web).getLastLoadedUrl());
		assertEquals("达人秀", text(page, R.id.topview_title));

		// A tapped link loads in the page; the host engine keeps no history, so the test adds both.
		ShadowWebView engine = shadowOf(web);
		engine.pushEntryToHistory(engine.getLastLoadedUrl());
		String link = "http://www.sample-app.example/show/2";
		// A tapped link is handled by loading it in the same view, which is why the call returns
		// true.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, engine.getLastLoadedUrl());
		engine.pushEntryToHistory(link);
		// Back with history goes back a page and keeps the screen open.
		click(page, R.id.web_back);
		assertEquals("http://www.sample-app.example/expert?uid=1&sid=" + sid, web.getUrl());
		assertFalse(page.isFinishing());
		click(page, R.id.goForward);
		assertEquals(link, web.getUrl());
		click(page, R.id.reload);
		assertEquals(1, engine.getReloadInvocations());
		// The first back returns to the first page. The second finds no history and finishes the
		// screen.
		click(page, R.id.web_back);
		click(page, R.id.web_back);
		assertTrue(page.isFinishing());
	}

	// ---- mock environment ---------------------------------------------------------------------

	@Test
	public void mockEnvironmentSignsInAndShowsMockUserWithoutNetwork() throws Exception {
		// With the server stopped and image downloads denied, sign-in must be served from
		// BeeQuery's canned data. That data gives uid 1 and the sid, nickname and figures asserted
		// below.
		server.stop();
		BeeQuery.mock = true;
		ImageLoader.getInstance().denyNetworkDownloads(true);
		B0_HomeActivity home = signIn("13912345678", "654321");
		assertEquals(1, SESSION.getInstance().uid);
		assertEquals("123456789", SESSION.getInstance().sid);
		assertEquals("小苹果", text(home, R.id.home_nickname));
		assertEquals("最快语速 430字/分  挑战 22次  积分 100", text(home, R.id.home_figures));
	}

	// ---- rules --------------------------------------------------------------------------------

	@Test
	public void timeAgoBands() {
		// Each sample sits 30 seconds away from a band edge, so time spent running cannot cross
		// it. For example, 59*60+30 = 3570 seconds is still 59 minutes.
		assertEquals("刚刚", TimeUtil.timeAgo(ago(30)));
		assertEquals("1分钟前", TimeUtil.timeAgo(ago(90)));
		assertEquals("59分钟前", TimeUtil.timeAgo(ago(59 * 60 + 30)));
		assertEquals("1小时前", TimeUtil.timeAgo(ago(60 * 60 + 30)));
		assertEquals("23小时前", TimeUtil.timeAgo(ago(24 * 3600 - 30)));
		assertEquals("1天前", TimeUtil.timeAgo(ago(24 * 3600 + 30)));
		assertEquals("29天前", TimeUtil.timeAgo(ago(30 * 86400 - 30)));
		String old = ago(30 * 86400 + 30);
		// Past 30 days, the first 10 characters (yyyy-MM-dd) are shown.
		assertEquals(old.substring(0, 10), TimeUtil.timeAgo(old));
		// A time in the future counts as just now. A string that does not parse comes back
		// unchanged.
		assertEquals("刚刚", TimeUtil.timeAgo(ago(-3600)));
		assertEquals("昨天", TimeUtil.timeAgo("昨天"));
	}

	@Test
	public void uidAndSidJoinTheQueryBeforeAnyFragment() {
		SESSION session = SESSION.getInstance();
		session.uid = 7;
		session.sid = "a b&c";
		// The sid is percent-encoded, so the space becomes %20 and the & becomes %26.
		assertEquals("http://h.example/p?uid=7&sid=a%20b%26c", Utils.addUidAndSessionToUrl("http://h.example/p"));
		// An existing query gets the pair after "&", placed before the "#top" fragment.
		assertEquals("http://h.example/p?x=1&uid=7&sid=a%20b%26c#top", Utils.addUidAndSessionToUrl("http://h.example/p?x=1#top"));
		session.uid = 0;
		session.sid = "";
		// A zero uid and an empty sid are still appended.
		assertEquals("http://h.example/?uid=0&sid=", Utils.addUidAndSessionToUrl("http://h.example/"));
	}

	// ---- steps --------------------------------------------------------------------------------

	private static String ago(long seconds) {
		// Uses the same pattern that timeAgo parses, in local time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		// Reading the next started intent removes it, so each intent is opened once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() runs the whole start-up lifecycle.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	private static ActivityController<WXEntryActivity> invite(ActivityController<G0_SettingActivity> settings) {
		// Each call taps invite again and opens a fresh share screen.
		click(settings.get(), R.id.setting_invite);
		return open(settings.get(), WXEntryActivity.class);
	}

	/** Taps a channel; the client stand-in's answer reaches the open share screen as a new intent. */
	private static WXEntryActivity answer(ActivityController<WXEntryActivity> share, int channel) {
		click(share.get(), channel);
		// The channel tap starts an intent back to WXEntryActivity carrying the client's reply.
		// newIntent delivers it to the open instance instead of building a new one.
		Intent answer = shadowOf(share.get()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		share.newIntent(answer);
		return share.get();
	}

	private void waitForShares(final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// At least n, since later shares may already be in.
				return server.shares(XIAOMING).size() >= n;
			}
		});
	}

	private void waitForUnread(final B0_HomeActivity home, final String unread) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.home_unread).equals(unread);
			}
		});
	}

	private static String text(Object in, int id) {
		// Takes an activity or a row view, so rows built by row() can be read as well.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static WebView web(Activity page) {
		return (WebView) page.findViewById(R.id.webview_webView);
	}

	private static Adapter rows(XListView list) {
		// XListView wraps its rows in a HeaderViewListAdapter for header and footer. The count of
		// the inner adapter is the message count.
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View row(XListView list, int k) {
		// Builds a fresh view with no recycled one, so it reflects the row's current data.
		return rows(list).getView(k, null, list);
	}

	private void waitForRows(final XListView list, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) != null && rows(list).getCount() == n;
			}
		});
	}

	private static TextView header(XListView list) {
		// Position 0 of the wrapping adapter is the pull header. Its first child holds the status
		// text.
		return (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
	}

	private static TextView footer(XListView list) {
		Adapter all = list.getAdapter();
		// The last position is the load-more footer.
		return (TextView) ((ViewGroup) all.getView(all.getCount() - 1, null, list)).getChildAt(0);
	}

	private static boolean footerShown(XListView list) {
		return footer(list).getVisibility() == View.VISIBLE;
	}

	private static void loadMore(XListView list) {
		assertTrue(footerShown(list));
		footer(list).performClick();
	}

	/** Drags the list down from its top and lets go. */
	private static void pull(XListView list) {
		// All events share one down time. Event times step 50 ms apart, up to the release at 500
		// ms.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Nine moves carry the finger from y 10 to 450, far enough down to pass the refresh
		// threshold before release.
		for (int y = 50; y <= 450; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
	}
}
