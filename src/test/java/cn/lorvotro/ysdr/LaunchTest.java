/*
 * Starting the home screen with no one signed in makes it finish at once, and the next screen is
 * the login form with its submit button shown.
 */
package cn.lorvotro.ysdr;

import com.braneza.ysdr.Activity.A0_LoginActivity;
import com.braneza.ysdr.Activity.B0_HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

	@Test
	public void startedLoggedOutTheLauncherShowsTheLoginScreen() {
		B0_HomeActivity home = Robolectric.buildActivity(B0_HomeActivity.class).setup().get();
		assertTrue(home.isFinishing());
		A0_LoginActivity login = next(home, A0_LoginActivity.class);
		assertTrue(login.findViewById(R.id.login_submit).isShown());
	}
}
