/*
 * Robolectric tests of the splash screen's two ways out: a timer that starts MainActivity after
 * 1500 ms, and a touch that starts it at once. The first test finds the launcher activity through
 * the package manager instead of naming SplashActivity, so it also checks the manifest. The second
 * test checks that a touch and the timer do not both start the menu.
 */
package cn.dallefen.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Starts the app as the launcher does and prints the screen showing once the splash time has passed. */
	@Test
	public void launcherOpensMainMenuAfterOneAndAHalfSeconds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		assertTrue(splash instanceof SplashActivity);
		// Idling the main looper runs the posted work that is due. At 1400 ms nothing may have
		// started yet, and the further 100 ms below reaches the 1500 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		// Building the started intent into its activity proves the menu really opens with a
		// visible Play button.
		Activity showing = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("Screen showing after the splash: " + showing.getClass().getSimpleName());
		assertTrue(showing instanceof MainActivity);
		assertTrue(showing.findViewById(R.id.play).isShown());
	}

	@Test
	public void aTouchOpensMainMenuAtOnceAndOnlyOnce() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A down and up pair 50 ms apart makes a tap.
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Two seconds passes the splash delay, so no second start shows that the timer adds
		// nothing after a touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
