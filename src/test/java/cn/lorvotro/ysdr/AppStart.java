/*
 * Starts a local GameServer and points BeeQuery at it before any screen exists, so the app's first
 * requests reach it. It then resolves this app's launcher activity through the package manager and
 * runs it through setup. If that activity finishes after starting another, the second one is built
 * instead. The window's decor view is drawn into a bitmap and written as a PNG.
 */
package cn.lorvotro.ysdr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.ZalteZa.model.BeeQuery;
import com.stub.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the server stand-in on this machine, runs the manifest's
 * launcher activity in Robolectric and saves a screenshot of the first screen the app shows to
 * target/screenshot.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start(0);
		BeeQuery.serverBase = server.baseUrl();
		// Limiting the intent to this app's package keeps other packages' launcher entries out of
		// the query; get(0) takes the first match and throws when there is none.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		// Naming the resolved component gives the activity the same explicit intent the system
		// would deliver.
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
		// A first screen that finishes itself after starting another is replaced by that screen;
		// only one such hop is followed.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (activity.isFinishing() && next != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must exist or
		// the stream fails to open.
		File out = new File("target/screenshot.png");
		FileOutputStream stream = new FileOutputStream(out);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screenshot of " + activity.getClass().getSimpleName() + ": " + out.getAbsolutePath());
		server.stop();
	}
}
