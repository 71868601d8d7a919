package cn.lorvotro.ysdr;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.braneza.ysdr.Activity.B0_HomeActivity;
import com.braneza.ysdr.SESSION;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

	@Test
	public void signInWithPhoneOpensHomeWithTheUserAndUnreadCount() throws Exception {
		final B0_HomeActivity home = signIn("13800000001", "123456");
		assertTrue(SESSION.getInstance().uid != 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) home.findViewById(R.id.home_unread)).getText().length() > 0;
			}
		});
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
		assertTrue(prefs.getString("user", "").contains("13800000001"));
		System.out.println("nick=" + ((TextView) home.findViewById(R.id.home_nickname)).getText() + " unread="
				+ ((TextView) home.findViewById(R.id.home_unread)).getText());
	}
}
