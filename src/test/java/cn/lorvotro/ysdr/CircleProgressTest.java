package cn.lorvotro.ysdr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.ZalteZa.view.CircleProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The round progress view, which no screen shows: its animation and its drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleProgressTest {

	@Test
	public void anAnimationThatReachesItsTargetStopsTicking() throws Exception {
		CircleProgress view = new CircleProgress(RuntimeEnvironment.getApplication());
		view.startCartoom(1);
		long end = System.currentTimeMillis() + 5000;
		while (view.getMainProgress() < 40 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(40, view.getMainProgress());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		assertTrue("the timer still posts ticks", shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void theWaveKeepsToTheParentsClipAndTheStrokeInsetsTheCircle() {
		CircleProgress plain = new CircleProgress(RuntimeEnvironment.getApplication());
		Bitmap top = draw(plain, 100);
		assertEquals(0, top.getPixel(100, 150));

		CircleProgress stroked = new CircleProgress(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.width, "20").build());
		// The track (30 px, centred on the circle) covers the top 26 px once the circle is inset by 10.
		assertEquals(0xff252a2b, draw(stroked, 200).getPixel(100, 20));
	}

	/** Lays the view out at 200 x 200 and draws it under a parent clip of the given height. */
	private static Bitmap draw(CircleProgress view, int clipHeight) {
		int size = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
		view.measure(size, size);
		view.layout(0, 0, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, 200, clipHeight);
		view.draw(canvas);
		return bitmap;
	}
}
