/*
 * Runs the account screens under Robolectric: phone and WeChat sign-in, registration with its code
 * countdown and avatar crop, password recovery, form validation and the stored session at the next
 * start. Tests follow each started intent to the next activity, poll for results that arrive after
 * a server reply, and then check toasts, focused fields, the user_info preferences, the SESSION
 * singleton and the USER and TIPS rows. The WeChat test edits static settings and puts them back
 * in a finally block.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneza.ysdr.Activity.A0_LoginActivity;
import com.braneza.ysdr.Activity.A1_RegisterActivity;
import com.braneza.ysdr.Activity.A2_FindPasswordActivity;
import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.protocol.TIPS;
import com.braneza.ysdr.protocol.USER;
import com.external.activeandroid.query.Select;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXClientSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits server and the signIn, type, click, next, waitUntil and lastToast helpers from AppTest.
 */
public class AccountTest extends AppTest {

	@Test
	public void signInWithPhoneOpensHomeWithTheUserAndUnreadCount() throws Exception {
		// The unread count fills in after home opens, so its text is polled until non-empty.
		final B0_HomeActivity home = signIn("13800000001", "123456");
		assertTrue(SESSION.getInstance().uid != 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) home.findViewById(R.id.home_unread)).getText().length() > 0;
			}
		});
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
		assertTrue(prefs.getString("user", "").contains("13800000001"));
	}

	@Test
	public void signInWithPhoneStoresTheSessionAndAWrongPasswordShowsTheServersMessage() throws Exception {
		final A0_LoginActivity login = openLogin();
		type(login, R.id.login_phone, "13800000003");
		type(login, R.id.login_password, "654321");
		click(login, R.id.login_submit);
		// A wrong password keeps login open and stores no uid, which stays 0.
		waitForToast("密码错误");
		assertFalse(login.isFinishing());
		assertEquals(0, SESSION.getInstance().uid);

		// Retyping only the password on the same screen must now succeed, so a failed attempt
		// leaves the form usable.
		type(login, R.id.login_password, "123456");
		click(login, R.id.login_submit);
		waitUntil(finishing(login));
		next(login, B0_HomeActivity.class);
		assertSessionOf("阿强");
		assertTrue(prefs().getBoolean("isLogin", false));
		// The defaults are chosen opposite to the expected value, 0 here and 1 in the WeChat test,
		// so a key that was never stored fails the assert.
		assertEquals(1, prefs().getInt("bind", 0));
		assertEquals("13800000003", userRow().mobile_phone);
	}

	@Test
	public void signInWithWeChatGoesThroughTheClientTheTokenExchangeAndOauth() throws Exception {
		final A0_LoginActivity login = openLogin();
		click(login, R.id.login_wechat);
		// Building WXEntryActivity from the intent login started completes the WeChat round trip;
		// the entry screen then finishes, and login finishes once the sign-in lands.
		Intent answer = shadowOf(login).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		assertTrue(entry.isFinishing());
		waitUntil(finishing(login));
		next(login, B0_HomeActivity.class);
		assertSessionOf("微信用户demo");
		assertEquals(0, prefs().getInt("bind", 1));
	}

	@Test
	public void weChatSignInWithoutTheClientCancelledOrWithTheTokenServiceDownLeavesLoginUsable() throws Exception {
		A0_LoginActivity login = openLogin();
		// WXClientSettings and WX_TOKEN_BASE are static and outlive this test, so the finally
		// block restores all three values even when an assert fails.
		try {
			WXClientSettings.installed = false;
			click(login, R.id.login_wechat);
			assertEquals("未安装微信客户端", lastToast());
			// Without the client only a toast appears and no activity is started.
			assertNull(shadowOf(login).getNextStartedActivity());

			WXClientSettings.installed = true;
			WXClientSettings.answerCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			click(login, R.id.login_wechat);
			Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup();
			assertEquals("取消授权", lastToast());
			// A cancelled authorisation shows a toast and opens no progress dialog.
			assertNull(ShadowDialog.getLatestDialog());

			WXClientSettings.answerCode = BaseResp.ErrCode.ERR_OK;
			// With the token service at port 1 on the loopback address the exchange cannot
			// complete; the progress dialog must still close and login stay open with uid 0.
			YSDRAppConst.WX_TOKEN_BASE = "http://127.0.0.1:1";
			click(login, R.id.login_wechat);
			Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup();
			final Dialog progress = ShadowDialog.getLatestDialog();
			assertNotNull(progress);
			waitUntil(() -> !progress.isShowing());
			assertFalse(login.isFinishing());
			assertEquals(0, SESSION.getInstance().uid);
		} finally {
			WXClientSettings.installed = true;
			WXClientSettings.answerCode = BaseResp.ErrCode.ERR_OK;
			YSDRAppConst.WX_TOKEN_BASE = server.baseUrl();
		}
	}

	@Test
	public void registerWithCodeCountdownAndAvatarOpensHomeAndClosesLogin() throws Exception {
		A0_LoginActivity login = openLogin();
		click(login, R.id.login_register);
		final A1_RegisterActivity register = next(login, A1_RegisterActivity.class);
		String phone = "13900000021";
		type(register, R.id.register_phone_number, phone);
		final TextView resend = (TextView) register.findViewById(R.id.register_get_verification_code);
		// Right after the click the button is still clickable; it turns unclickable once the
		// countdown starts.
		resend.performClick();
		assertTrue(resend.isClickable());
		waitUntil(() -> !resend.isClickable());
		// The first label shows 60 or 59 seconds depending on whether a tick has run; idling 50
		// seconds brings it to 10 or 9, and 11 more, 61 in all, outlasts the countdown.
		assertTrue(resend.getText().toString().matches("获取验证码\\((60|59)s\\)"));
		// idleFor advances the main looper's clock and runs every post due in that span, so no
		// real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertTrue(resend.getText().toString().matches("获取验证码\\((10|9)s\\)"));
		assertFalse(resend.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("重新获取", resend.getText().toString());
		assertTrue(resend.isClickable());
		String code = server.verifyCode(phone, 0);

		click(register, R.id.register_user_avatar);
		// Choosing the album option starts a pick; its result must lead to a crop of the same Uri.
		ShadowDialog.getLatestDialog().findViewById(R.id.avatar_album).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(register).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		// The crop writes to the file named in its output extra, so the test writes an 800×600 PNG
		// there before returning RESULT_OK with no data.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", cropped);
		shadowOf(register).receiveResult(crop.intent, Activity.RESULT_OK, null);
		// A second pick whose crop is cancelled keeps the first avatar.
		click(register, R.id.register_user_avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.avatar_album).performClick();
		shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		type(register, R.id.register_nickname, "新同学");
		// Builds a wrong six-digit code by adding 1 to the last digit modulo 10, e.g. 482619
		// becomes 482610, so only the code check can fail.
		type(register, R.id.register_verification_code, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
		type(register, R.id.register_passwrod, "abc123");
		type(register, R.id.register_confirm_passwrod, "abc123");
		click(register, R.id.register_user_register);
		waitForToast("验证码错误");
		assertFalse(register.isFinishing());
		type(register, R.id.register_verification_code, code);
		click(register, R.id.register_user_register);
		waitUntil(finishing(register));
		assertEquals("注册成功", lastToast());
		// A successful registration also finishes the login screen that opened it.
		assertTrue(login.isFinishing());
		next(register, B0_HomeActivity.class);
		assertSessionOf("新同学");
		USER row = userRow();
		assertEquals(phone, row.mobile_phone);
		// The avatar thumb is fetched from its stored URL; the 800×600 upload is served at
		// 400×300, half in each dimension.
		InputStream served = new URL(row.avatar.thumb).openStream();
		BufferedImage avatar = ImageIO.read(served);
		served.close();
		assertEquals(400, avatar.getWidth());
		assertEquals(300, avatar.getHeight());
	}

	@Test
	public void findPasswordOpensLoginWhereOnlyTheNewPasswordSignsIn() throws Exception {
		A0_LoginActivity login = openLogin();
		click(login, R.id.login_find_password);
		A2_FindPasswordActivity find = next(login, A2_FindPasswordActivity.class);
		String phone = "13800000002";
		type(find, R.id.find_phone_number, phone);
		final TextView resend = (TextView) find.findViewById(R.id.find_get_verification_code);
		resend.performClick();
		waitUntil(() -> !resend.isClickable());
		assertNull(server.verifyCode(phone, 0));
		type(find, R.id.find_verification_code, server.verifyCode(phone, 1));
		type(find, R.id.find_new_passwrod, "654321");
		type(find, R.id.find_confirm_passwrod, "654321");
		click(find, R.id.find_confirm);
		waitUntil(finishing(find));
		assertEquals("恭喜，密码找回成功", lastToast());

		A0_LoginActivity again = next(find, A0_LoginActivity.class);
		type(again, R.id.login_phone, phone);
		// The old password must now fail and the new one succeed on the login screen that recovery
		// opens.
		type(again, R.id.login_password, "123456");
		click(again, R.id.login_submit);
		waitForToast("密码错误");
		type(again, R.id.login_password, "654321");
		click(again, R.id.login_submit);
		waitUntil(finishing(again));
		next(again, B0_HomeActivity.class);
		assertSessionOf("小红");
	}

	@Test
	public void findPasswordFormChecksAndRefusals() throws Exception {
		A0_LoginActivity login = openLogin();
		click(login, R.id.login_find_password);
		A2_FindPasswordActivity find = next(login, A2_FindPasswordActivity.class);
		int phone = R.id.find_phone_number, code = R.id.find_verification_code, pwd = R.id.find_new_passwrod,
				confirm = R.id.find_confirm_passwrod;
		// Each row fills the next field correctly, so the rows pin the order of the checks: phone,
		// its format, code, its format, password, its length, confirm, then the match.
		checkForm(find, R.id.find_confirm, new int[] { phone, code, pwd, confirm }, new Object[][] {
				{ "", "", "", "", "请输入手机号码", phone },
				{ "1380000000", "", "", "", "请输入正确的手机号", phone },
				{ "13800000002", "", "", "", "请输入验证码", code },
				{ "13800000002", " 12345 ", "", "", "请输入正确验证码", code },
				{ "13800000002", "123456", "", "", "请输入密码", pwd },
				{ "13800000002", "123456", "12345", "", "至少输入6位密码", pwd },
				{ "13800000002", "123456", "654321", "", "请输入确认密码", confirm },
				{ "13800000002", "123456", "654321", "654322", "两次密码输入不一致", confirm } });
		// With every field valid, only the server's code check is left to refuse.
		type(find, confirm, "654321");
		click(find, R.id.find_confirm);
		waitForToast("验证码错误");
		assertFalse(find.isFinishing());
		// An unregistered phone is refused at the resend step, and the button stays clickable for
		// another try.
		type(find, phone, "13900000099");
		click(find, R.id.find_get_verification_code);
		waitForToast("该手机号尚未注册");
		assertTrue(find.findViewById(R.id.find_get_verification_code).isClickable());
	}

	@Test
	public void loginFormChecksAndAnUnknownPhone() throws Exception {
		A0_LoginActivity login = openLogin();
		int phone = R.id.login_phone, pwd = R.id.login_password;
		// " 12345 " is seven characters but five once trimmed, and it draws the length toast, so
		// the password is trimmed before its length is checked.
		checkForm(login, R.id.login_submit, new int[] { phone, pwd }, new Object[][] {
				{ "", "", "请输入手机号码", phone },
				{ " 1380000000 ", "", "请输入正确的手机号", phone },
				{ "13800000001", "", "请输入密码", pwd },
				{ "13800000001", " 12345 ", "至少输入6位密码", pwd } });
		type(login, phone, "13900000099");
		type(login, pwd, "123456");
		click(login, R.id.login_submit);
		waitForToast("该手机号尚未注册");
		assertFalse(login.isFinishing());
	}

	@Test
	public void theStoredSessionOpensHomeAtTheNextStartAndTheLogoutStateOpensLogin() throws Exception {
		signIn("13800000004", "123456");
		int uid = SESSION.getInstance().uid;
		String sid = SESSION.getInstance().sid;
		restartSession();
		assertEquals(uid, SESSION.getInstance().uid);
		assertEquals(sid, SESSION.getInstance().sid);
		// level_two comes back as 0.8 through SESSION.load, the value assertSessionOf expects
		// after a sign-in.
		assertEquals(0.8f, SESSION.getInstance().level_two, 1e-6);
		B0_HomeActivity home = Robolectric.buildActivity(B0_HomeActivity.class).setup().get();
		// With a stored session, home stays open and shows the nickname without going through
		// login.
		assertFalse(home.isFinishing());
		assertEquals("丽丽", ((TextView) home.findViewById(R.id.home_nickname)).getText().toString());

		// Writing the logged-out state directly, then reloading, makes the next home start finish
		// at once and forward to login.
		prefs().edit().putBoolean("isLogin", false).putInt("uid", 0).putString("sid", "").commit();
		restartSession();
		B0_HomeActivity start = Robolectric.buildActivity(B0_HomeActivity.class).setup().get();
		assertTrue(start.isFinishing());
		next(start, A0_LoginActivity.class);
	}

	@Test
	public void registerFormChecksShowEachToastInOrderAndFocusTheField() throws Exception {
		A0_LoginActivity login = openLogin();
		click(login, R.id.login_register);
		final A1_RegisterActivity register = next(login, A1_RegisterActivity.class);
		int phone = R.id.register_phone_number, name = R.id.register_nickname, code = R.id.register_verification_code,
				pwd = R.id.register_passwrod, confirm = R.id.register_confirm_passwrod;
		int[] fields = { phone, name, code, pwd, confirm };
		// The padded phone passes the format check, so the phone is trimmed; " abc12 " draws the
		// length toast for the same reason. "abc12☀" is six characters and passes the length
		// check, so the emoji check on the password comes after it.
		checkForm(register, R.id.register_user_register, fields, new Object[][] {
				{ "", "", "", "", "", "请输入手机号码", phone },
				{ "1390000002", "", "", "", "", "请输入正确的手机号", phone },
				{ " 13900000021 ", "", "", "", "", "请输入昵称", name },
				{ " 13900000021 ", "小😀", "", "", "", "请不要添加调皮的表情哦！", name },
				{ " 13900000021 ", "小新", "", "", "", "请输入验证码", code },
				{ " 13900000021 ", "小新", "12345", "", "", "请输入正确验证码", code },
				{ " 13900000021 ", "小新", "123456", "", "", "请输入密码", pwd },
				{ " 13900000021 ", "小新", "123456", " abc12 ", "", "至少输入6位密码", pwd },
				{ " 13900000021 ", "小新", "123456", "abc12☀", "", "请不要添加调皮的表情哦！", pwd },
				{ " 13900000021 ", "小新", "123456", "abc123", "", "请输入确认密码", confirm },
				{ " 13900000021 ", "小新", "123456", "abc123", "abc124", "两次密码输入不一致", confirm } });
		int resend = R.id.register_get_verification_code;
		// The expected focus is the confirm field, where the last row above left it, so a refused
		// resend shows its toast without moving focus.
		checkForm(register, resend, new int[] { phone }, new Object[][] { { "", "请输入手机号码", confirm },
				{ "1390000002", "请输入正确的手机号", confirm } });
		type(register, phone, "13800000001");
		click(register, resend);
		waitForToast("该手机号已注册");
		assertTrue(register.findViewById(resend).isClickable());
		assertNull(server.verifyCode("13800000001", 0));
	}

	/** The system recreates the screen while the camera is open. */
	@Test
	public void theAvatarFromTheCameraGoesThroughTheCrop() throws Exception {
		A0_LoginActivity login = openLogin();
		click(login, R.id.login_register);
		// The register screen is built from login's intent through a controller so it can be
		// recreated later.
		ActivityController<A1_RegisterActivity> screen = Robolectric.buildActivity(A1_RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		// Registers MediaScanner under the media store authority, so the photograph option's call
		// reaches it and sets scanned.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(screen.get(), R.id.register_user_avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.avatar_photograph).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File photo = new File(MediaScanner.scanned);
		ImageIO.write(new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Recreating before the camera result arrives checks that the photo's path survives into
		// the new instance.
		A1_RegisterActivity register = screen.recreate().get();
		shadowOf(register).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(register).getNextStartedActivityForResult();
		// The crop gets the file Uri of the photo, not the content Uri that MediaScanner.call
		// returned.
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		ImageIO.write(new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "png", cropped);
		shadowOf(register).receiveResult(crop.intent, Activity.RESULT_OK, null);
		Drawable shown = ((ImageView) register.findViewById(R.id.register_user_avatar)).getDrawable();
		// The 300×600 crop is shown as 200×400, two thirds of each side, with the 1:2 shape kept.
		assertEquals(200, ((BitmapDrawable) shown).getBitmap().getWidth());
		assertEquals(400, ((BitmapDrawable) shown).getBitmap().getHeight());
	}

	/** The device's media provider as far as a camera intent needs it (file Uris become content Uris). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Written by call and read by the test; static because Robolectric, not the test, creates
		 * the provider instance.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// path is taken as the photo file's location, and every call answers with the same
			// fixed content Uri under EXTRA_STREAM.
			scanned = path;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		/**
		 * Only call has behaviour; the other overrides return true, null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Relies on home forwarding to login, as it does when no session is stored.
	 */
	private A0_LoginActivity openLogin() {
		B0_HomeActivity start = Robolectric.buildActivity(B0_HomeActivity.class).setup().get();
		return next(start, A0_LoginActivity.class);
	}

	/** Each row: the fields' values, the toast and the field that takes the focus. */
	private static void checkForm(Activity activity, int button, int[] fields, Object[][] rows) {
		// Rows run in order and every field is typed again for each row; with two fields {phone,
		// pwd}, row[2] is the toast and row[3] the id of the field that must hold focus.
		for (Object[] row : rows) {
			for (int i = 0; i < fields.length; i++) {
				type(activity, fields[i], (String) row[i]);
			}
			click(activity, button);
			assertEquals(row[fields.length], lastToast());
			assertTrue(activity.findViewById((Integer) row[fields.length + 1]).isFocused());
		}
	}

	/** The session as the app's next start reads it (YSDRApp.onCreate). */
	private static void restartSession() {
		// Each field gets a value no sign-in stores, so the asserts after a restart can only pass
		// if SESSION.load restored them.
		SESSION.getInstance().uid = -1;
		SESSION.getInstance().sid = null;
		SESSION.getInstance().level_two = -1;
		SESSION.load(RuntimeEnvironment.getApplication());
	}

	private static USER userRow() {
		// Looks up the single USER row whose USER_id equals the session uid.
		return new Select().from(USER.class).where("USER_id = ?", SESSION.getInstance().uid).executeSingle();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
	}

	/** The session a sign-in stores: prefs, SESSION, levels, the user and the tips. */
	private void assertSessionOf(String nickname) throws Exception {
		SharedPreferences prefs = prefs();
		SESSION session = SESSION.getInstance();
		assertTrue(session.uid > 0);
		assertEquals(session.uid, prefs.getInt("uid", 0));
		assertFalse(session.sid.isEmpty());
		assertEquals(session.sid, prefs.getString("sid", ""));
		// level_one and level_three are checked on SESSION, level_two in the preferences.
		assertEquals(0.6f, session.level_one, 1e-6);
		assertEquals(0.8f, prefs.getFloat("level_two", 0), 1e-6);
		assertEquals(1.0f, session.level_three, 1e-6);
		assertTrue(prefs.getString("user", "").contains("\"nickname\":\"" + nickname + "\""));
		// The count covers every TIPS row in the table, so exactly five may exist after one
		// sign-in.
		assertEquals(5, new Select().from(TIPS.class).execute().size());
	}

	private void waitForToast(String text) throws Exception {
		// The lambda reads lastToast afresh on each poll, so a toast that appears later still
		// matches.
		waitUntil(() -> text.equals(lastToast()));
	}

	private static Callable<Boolean> finishing(Activity activity) {
		// Returns a check evaluated on each poll, not a snapshot of isFinishing.
		return () -> activity.isFinishing();
	}
}
