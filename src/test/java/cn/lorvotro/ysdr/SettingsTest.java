/*
 * Exercises the settings screen and the screens it leads to (nickname, feedback, invite, about,
 * version check, logout, avatar), the change-password form on its own, and the emoji and
 * image-zoom helpers those screens rely on. openSettings signs in, takes the intent home started
 * and builds G0 from it, keeping the controller in settings so a test can recreate it and
 * closeSettings can destroy it afterwards. Results are checked both on screen and on the server,
 * through /user/info, stored feedback and served files. Images for picking and zooming are written
 * to disk as PNGs by writeImage and read back with ImageIO.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import com.ZalteZa.Utils.ImageUtil;
import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.Activity.G0_SettingActivity;
import com.braneza.ysdr.Activity.G1_ChangeNicknameActivity;
import com.braneza.ysdr.Activity.G2_ChangePasswordActivity;
import com.braneza.ysdr.Activity.G3_FeedbackActivity;
import com.braneza.ysdr.Activity.J0_MasterActivity;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.util.EmojiUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (G0) and the screens it opens; the change-password form (G2); the rules they rest on. */
public class SettingsTest extends AppTest {

	/**
	 * Set by openSettings; it stays null in tests that never open settings, which is why
	 * closeSettings checks it.
	 */
	private ActivityController<G0_SettingActivity> settings;

	@After
	public void closeSettings() {
		if (settings != null) {
			settings.destroy();
		}
	}

	@Test
	public void avatarFromAlbumIsCroppedZoomedUploadedAndShown() throws Exception {
		final G0_SettingActivity g0 = openSettings();
		// The avatar dialog offers album and camera; this picks the album.
		click(g0, R.id.setting_change_avatar_layout);
		ShadowDialog.getLatestDialog().findViewById(R.id.avatar_album).performClick();
		// The pick is started for a result, so the shadow records it and receiveResult can answer
		// it below.
		Intent pick = shadowOf(g0).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Feeds back the chosen image's content URI, as the picker would.
		shadowOf(g0).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(g0).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is asked for on the very URI the picker returned.
		assertEquals(picked, crop.getData());
		// The crop screen writes its 800x600 result where the intent asks.
		writeImage(((Uri) crop.getParcelableExtra("output")).getPath(), 800, 600);
		shadowOf(g0).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The success toast comes only after the upload returns, hence the wait.
		waitUntil(toastIs("头像修改成功"));
		Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) g0.findViewById(R.id.setting_change_avatar))
				.getDrawable()).getBitmap();
		// 800x600 halved so its longer side is 400 gives 400x300, as in the zoom cases below.
		assertEquals(400, shown.getWidth());
		assertEquals(300, shown.getHeight());
		// The server's stored thumb has the same 400x300 size, so the zoomed image is the one
		// uploaded.
		byte[] stored = get(userOnServer().getJSONObject("avatar").getString("thumb"));
		BufferedImage onServer = ImageIO.read(new java.io.ByteArrayInputStream(stored));
		assertEquals(400, onServer.getWidth());
		assertEquals(300, onServer.getHeight());
	}

	@Test
	public void aPhotoTakenWhileSettingsWasRecreatedGoesToTheCrop() throws Exception {
		G0_SettingActivity g0 = openSettings();
		// Registers the AccountTest media provider under MediaStore's authority; the camera file's
		// path is read from what it records in scanned.
		Robolectric.setupContentProvider(AccountTest.MediaScanner.class, MediaStore.AUTHORITY);
		click(g0, R.id.setting_change_avatar_layout);
		ShadowDialog.getLatestDialog().findViewById(R.id.avatar_photograph).performClick();
		// Only the request code is kept; the result goes to a fresh instance.
		int shot = shadowOf(g0).getNextStartedActivityForResult().requestCode;
		File photo = new File(AccountTest.MediaScanner.scanned);
		writeImage(photo.getPath(), 300, 600);
		G0_SettingActivity again = settings.recreate().get();
		// The camera result reaches the recreated instance with no data intent.
		shadowOf(again).callOnActivityResult(shot, Activity.RESULT_OK, null);
		// The crop must still point at the file the first instance chose.
		assertEquals(Uri.fromFile(photo), shadowOf(again).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void nicknameIsCheckedChangedOnTheServerAndShownInSettings() throws Exception {
		G0_SettingActivity g0 = openSettings();
		assertEquals("小明", text(g0, R.id.setting_nickname));
		click(g0, R.id.setting_change_nickname);
		final G1_ChangeNicknameActivity g1 = next(g0, G1_ChangeNicknameActivity.class);
		assertEquals("小明", text(g1, R.id.change_nickname));
		// Clearing the field first makes the empty-name check fire.
		click(g1, R.id.change_nickname_clean);
		click(g1, R.id.topview_right_tv);
		assertEquals("请输入昵称", lastToast());
		// A supplementary-plane emoji, written as a surrogate pair.
		type(g1, R.id.change_nickname, "小明\uD83D\uDE00");
		click(g1, R.id.topview_right_tv);
		assertEquals("请不要添加调皮的表情哦！", lastToast());
		// The rejected name never reached the server.
		assertEquals("小明", userOnServer().getString("nickname"));
		type(g1, R.id.change_nickname, "快嘴小明");
		click(g1, R.id.topview_right_tv);
		waitUntil(toastIs("昵称修改成功"));
		assertTrue(g1.isFinishing());
		assertEquals("快嘴小明", text(g0, R.id.setting_nickname));
		assertEquals("快嘴小明", userOnServer().getString("nickname"));
	}

	@Test
	public void feedbackIsCheckedThenStoredByTheServer() throws Exception {
		G0_SettingActivity g0 = openSettings();
		click(g0, R.id.setting_feedback);
		final G3_FeedbackActivity g3 = next(g0, G3_FeedbackActivity.class);
		click(g3, R.id.topview_right_tv);
		assertEquals("请输入您宝贵的意见哦！", lastToast());
		// 7 characters, under the 10 minimum.
		type(g3, R.id.feedback_content, "太好玩了123");
		click(g3, R.id.topview_right_tv);
		assertEquals("至少输入10个字", lastToast());
		// Eight letters plus a surrogate pair make 10 UTF-16 units; the toast shows that the emoji
		// rule rejects it.
		type(g3, R.id.feedback_content, "abcdefgh\uD83D\uDE00");
		click(g3, R.id.topview_right_tv);
		assertEquals("请不要添加调皮的表情哦！", lastToast());
		// Nothing rejected reached the server.
		assertEquals(Collections.emptyList(), server.feedback(SESSION.getInstance().uid));
		type(g3, R.id.feedback_content, "希望多加一些绕口令的题目");
		click(g3, R.id.topview_right_tv);
		waitUntil(toastIs("发送成功"));
		assertTrue(g3.isFinishing());
		assertEquals(Arrays.asList("希望多加一些绕口令的题目"), server.feedback(SESSION.getInstance().uid));
	}

	@Test
	public void inviteOpensTheShareScreenAndAboutOpensItsPage() throws Exception {
		G0_SettingActivity g0 = openSettings();
		click(g0, R.id.setting_invite);
		Intent invite = shadowOf(g0).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), invite.getComponent().getClassName());
		// share_type 3 is what the invite entry sends.
		assertEquals(3, invite.getIntExtra("share_type", -1));
		click(g0, R.id.setting_about);
		J0_MasterActivity about = next(g0, J0_MasterActivity.class);
		assertEquals("关于", text(about, R.id.topview_title));
		String loaded = shadowOf((WebView) about.findViewById(R.id.webview_webView)).getLastLoadedUrl();
		// The failure message names the URL actually loaded.
		assertTrue(loaded, loaded.startsWith("http://www.sample-app.example/about"));
	}

	@Test
	public void newerVersionIsDownloadedAndOfferedToTheInstaller() throws Exception {
		final G0_SettingActivity g0 = openSettings();
		// The installed version shows as V 1.0; the served download is the stub ysdr-2.0.apk.
		assertEquals("V 1.0", text(g0, R.id.setting_version));
		click(g0, R.id.setting_check);
		// The offer dialog appears only after the check returns.
		waitUntil(dialogWith(R.id.version_confirm));
		ShadowDialog.getLatestDialog().findViewById(R.id.version_confirm).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place for getNextStartedActivity below.
				return shadowOf(g0).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(g0).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The offer dialog is closed once the install starts.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		File apk = new File(install.getData().getPath());
		// The APK is saved under the app's external files directory.
		assertTrue(apk.getPath().startsWith(g0.getExternalFilesDir(null).getPath()));
		// Byte for byte the same as the served stub file.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/ysdr-2.0.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void upToDateVersionShowsTheUpToDateDialog() throws Exception {
		// Raises the installed version name to 2.0 before settings opens, so the check finds
		// nothing newer.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.versionName = "2.0";
		G0_SettingActivity g0 = openSettings();
		click(g0, R.id.setting_check);
		waitUntil(dialogWith(R.id.check_confirm));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The up-to-date dialog has no download button.
		assertNull(dialog.findViewById(R.id.version_confirm));
		dialog.findViewById(R.id.check_confirm).performClick();
		assertFalse(dialog.isShowing());
		// Confirming starts nothing.
		assertNull(shadowOf(g0).getNextStartedActivity());
	}

	@Test
	public void logoutClearsTheSessionAndHomeOpensLogin() throws Exception {
		G0_SettingActivity g0 = openSettings();
		click(g0, R.id.setting_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.log_confirm).performClick();
		// The defaults true, -1 and null differ from the expected values, so each assertion proves
		// a value was written, not merely absent.
		SharedPreferences prefs = g0.getSharedPreferences("user_info", 0);
		assertFalse(prefs.getBoolean("isLogin", true));
		assertEquals(0, prefs.getInt("uid", -1));
		assertEquals("", prefs.getString("sid", null));
		assertEquals(0, SESSION.getInstance().uid);
		assertEquals("", SESSION.getInstance().sid);
		Intent home = shadowOf(g0).peekNextStartedActivity();
		// CLEAR_TOP is tested by masking, since other flags may be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		B0_HomeActivity b0 = next(g0, B0_HomeActivity.class);
		// With the session cleared, home finishes at once and opens login, as at a logged-out
		// launch.
		assertTrue(b0.isFinishing());
		next(b0, com.braneza.ysdr.Activity.A0_LoginActivity.class);
	}

	@Test
	public void changePasswordFormChecksEachFieldInTurnAndSendsNothing() throws Exception {
		G2_ChangePasswordActivity g2 = Robolectric.buildActivity(G2_ChangePasswordActivity.class).setup().get();
		// Each case fills one more field than the last, so the toast names the first rule that
		// fails: empty current, current under 6, empty new, new under 6, empty confirm, mismatch.
		String[][] cases = { { "", "", "", "请输入当前密码" }, { "12345", "", "", "当前密码不能少于6位" },
				{ "123456", "", "", "请输入新密码" }, { "123456", "abcde", "", "至少输入6位密码" },
				{ "123456", "abcdef", "", "请输入确认密码" }, { "123456", "abcdef", "abcdeg", "两次密码输入不一致" } };
		for (String[] c : cases) {
			// All three fields are set for every case, so no value from the previous case stays
			// behind.
			type(g2, R.id.change_current_password, c[0]);
			type(g2, R.id.change_new_password, c[1]);
			type(g2, R.id.change_confirm_password, c[2]);
			click(g2, R.id.change_confirm_change);
			assertEquals(c[3], lastToast());
		}
		// The toast count before the last submit; a valid form must add none.
		int shown = ShadowToast.shownToastCount();
		// Only the confirm field changes: now equal to the new password, so every rule passes.
		type(g2, R.id.change_confirm_password, "abcdef");
		click(g2, R.id.change_confirm_change);
		assertEquals(shown, ShadowToast.shownToastCount());
		// No dialog and the screen stays open: the valid form sends nothing here.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(g2.isFinishing());
	}

	@Test
	public void emojiRuleFindsEmojiBlocksOnlyAnywhereInTheText() {
		// null and empty text hold no emoji.
		assertFalse(EmojiUtil.containsEmoji(null));
		assertFalse(EmojiUtil.containsEmoji(""));
		assertFalse(EmojiUtil.containsEmoji("小明 Xiao_Ming 123，。！？@#"));
		assertFalse(EmojiUtil.containsEmoji("\u2B04\u2BFF\u22FF\u2400\u27C0\u25A0\u00A9"));
		// A supplementary character just outside the accepted blocks.
		assertFalse(EmojiUtil.containsEmoji("\uD83E\uDF00"));
		// An emoji amid other text is found, not just at the start.
		assertTrue(EmojiUtil.containsEmoji("ab\uD83D\uDE00cd"));
		assertTrue(EmojiUtil.containsEmoji("\uD83C\uDC04"));
		assertTrue(EmojiUtil.containsEmoji("\uD83E\uDEFF"));
		assertTrue(EmojiUtil.containsEmoji("晴\u2600"));
		assertTrue(EmojiUtil.containsEmoji("\u27BF"));
		assertTrue(EmojiUtil.containsEmoji("\u231A"));
		assertTrue(EmojiUtil.containsEmoji("\u2B50"));
		// A digit followed by the variation selector U+FE0F counts.
		assertTrue(EmojiUtil.containsEmoji("1\uFE0F"));
	}

	@Test
	public void zoomImageBoundsTheLongerSideAndKeepsSmallerImages() throws Exception {
		// The cases' images go in a fresh temporary directory.
		File dir = Files.createTempDirectory("zoom").toFile();
		// Each row gives source width and height, then the expected size with the longer side
		// bound to 400: 300x900 scales by 400/900 to 133.3 wide, kept as 133; 1000x1 would be 0.4
		// high, kept at 1; 200x100 is already within and stays.
		String[][] cases = { { "800", "600", "400", "300" }, { "300", "900", "133", "400" },
				{ "1000", "1", "400", "1" }, { "200", "100", "200", "100" } };
		for (String[] c : cases) {
			String path = new File(dir, c[0] + "x" + c[1] + ".png").getPath();
			writeImage(path, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
			String zoomed = ImageUtil.zoomImage(path, 400);
			// Even an unchanged size comes back under a new path.
			assertFalse(path.equals(zoomed));
			BufferedImage b = ImageIO.read(new File(zoomed));
			assertEquals(Integer.parseInt(c[2]), b.getWidth());
			assertEquals(Integer.parseInt(c[3]), b.getHeight());
			// The source file keeps its width, so zooming writes a copy.
			assertEquals(Integer.parseInt(c[0]), ImageIO.read(new File(path)).getWidth());
		}
	}

	/** Signs in, then opens settings from home's entry as a user does. */
	private G0_SettingActivity openSettings() throws Exception {
		final B0_HomeActivity home = signIn("13800000001", "123456");
		click(home, R.id.home_setting);
		// The intent home started is taken and built here, so the controller stays in settings for
		// recreate and destroy.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(G0_SettingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("小明", intent.getStringExtra(G0_SettingActivity.NICKNAME));
		// The avatar passed on is a URL on the test server.
		assertTrue(intent.getStringExtra(G0_SettingActivity.AVATAR).startsWith(server.baseUrl()));
		settings = Robolectric.buildActivity(G0_SettingActivity.class, intent).setup();
		return settings.get();
	}

	/** The signed-in user as the server now holds it (its /user/info). */
	private JSONObject userOnServer() throws Exception {
		// /user/info is asked with the current session's uid and sid.
		String json = new JSONObject().put("uid", SESSION.getInstance().uid).put("sid", SESSION.getInstance().sid)
				.toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "/user/info").openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("json=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
		out.close();
		return new JSONObject(new String(read(conn.getInputStream()), "UTF-8")).getJSONObject("user");
	}

	private static byte[] get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies in 8 KB reads until read returns -1, then closes the stream.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void writeImage(String path, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// The added 0 to 39 lands in the blue byte: 0xc8 is 200, and 200 + 39 = 239 stays
				// under 256, so nothing carries into green.
				image.setRGB(x, y, 0x2878c8 + (x * 7 + y * 3) % 40);
			}
		}
		ImageIO.write(image, "png", new File(path));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// lastToast is read at each poll, so the wait ends once that text is the latest
				// toast.
				return text.equals(lastToast());
			}
		};
	}

	private static Callable<Boolean> dialogWith(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The latest dialog must be showing and hold the given view, so an older or closed
				// dialog does not count.
				return d != null && d.isShowing() && d.findViewById(id) != null;
			}
		};
	}
}
