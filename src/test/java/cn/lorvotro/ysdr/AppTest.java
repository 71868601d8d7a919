package cn.lorvotro.ysdr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ZalteZa.model.BeeQuery;
import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.YSDRAppConst;
import com.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh server stand-in on this machine for each test, the app's
 * settings pointed at it, and steps that drive the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected GameServer server;

	@Before
	public void startServer() {
		server = GameServer.start(0);
		BeeQuery.serverBase = server.baseUrl();
		BeeQuery.mock = false;
		YSDRAppConst.WX_TOKEN_BASE = server.baseUrl();
	}

	/** The host's player knows no media: every sound and recording lasts 400 ms. */
	@Before
	public void shortMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(400, 0);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Activities of earlier tests are never destroyed: their EventBus subscriptions go here. */
	@Before
	@After
	@SuppressWarnings("unchecked")
	public void dropEventBusSubscribers() throws Exception {
		de.greenrobot.event.EventBus bus = de.greenrobot.event.EventBus.getDefault();
		Field field = bus.getClass().getDeclaredField("typesBySubscriber");
		field.setAccessible(true);
		for (Object subscriber : new ArrayList<Object>(((Map<Object, ?>) field.get(bus)).keySet())) {
			bus.unregister(subscriber);
		}
	}

	/** Runs the main looper until the condition holds: replies arrive from a worker thread. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** From the app's start: signs in on the login screen and returns the home screen. */
	protected B0_HomeActivity signIn(String phone, String password) throws Exception {
		B0_HomeActivity start = Robolectric.buildActivity(B0_HomeActivity.class).setup().get();
		final Activity login = next(start, com.braneza.ysdr.Activity.A0_LoginActivity.class);
		type(login, R.id.login_phone, phone);
		type(login, R.id.login_password, password);
		click(login, R.id.login_submit);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return next(login, B0_HomeActivity.class);
	}
}
