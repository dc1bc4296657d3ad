/*
 * Robolectric tests of the scene map. Each test seeds per-level scores in the "score" preferences,
 * opens ScenesActivity through the main menu's Play button, and checks three things: which scene
 * buttons show open art, which star and medal images appear, and which taps start the level menu.
 * The helpers find views by the resource names "ibscene{s}" and "ivscene{s}", so one lookup serves
 * all three scenes. Every test saves its scores before start(), because the checks follow straight
 * after the activity's setup.
 */
package cn.dallefen.game.plumber2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScenesActivityTest {

	/** Saves a score for levels from..to, as a won level does. */
	private static void save(int from, int to, int score) {
		// Mode 0 is MODE_PRIVATE. Keys are level numbers as decimal strings, so level 33 is stored
		// under "33".
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("score", 0).edit();
		for (int l = from; l <= to; l++)
			e.putInt(String.valueOf(l), score);
		// commit writes synchronously, so the scores are stored before the activity is built.
		e.commit();
	}

	/** Opens the scene map as Play on the main menu does. */
	private static ScenesActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.play).performClick();
		// Building from the intent that Play started keeps any extras MainActivity put in it.
		return Robolectric.buildActivity(ScenesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static View scene(ScenesActivity a, int s) {
		return a.findViewById(a.getResources().getIdentifier("ibscene" + s, "id", a.getPackageName()));
	}

	private static ImageView stars(ScenesActivity a, int s) {
		return a.findViewById(a.getResources().getIdentifier("ivscene" + s, "id", a.getPackageName()));
	}

	/** The art of each scene button: "scene{s}0" locked, "scene{s}1" open. */
	private static String art(ScenesActivity a) {
		String r = "";
		for (int s = 0; s < 3; s++)
			r += a.getResources().getResourceEntryName(shadowOf(scene(a, s).getBackground()).getCreatedFromResId()) + " ";
		return r.trim();
	}

	private static int starArt(ScenesActivity a, int s) {
		assertTrue(stars(a, s).isShown());
		return shadowOf(stars(a, s).getDrawable()).getCreatedFromResId();
	}

	/** Taps scene s and gives the scene the level menu was opened with, or -1. */
	private static int tap(ScenesActivity a, int s) {
		scene(a, s).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// No started activity means the tap was ignored, as happens on a locked scene.
		if (next == null)
			return -1;
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		return next.getIntExtra("tag", -1);
	}

	@Test
	public void newPlayerHasOnlySceneZeroOpen() {
		ScenesActivity a = start();
		assertEquals("scene01 scene10 scene20", art(a));
		assertFalse(stars(a, 0).isShown());
		assertEquals(-1, tap(a, 1));
		assertEquals(0, tap(a, 0));
	}

	@Test
	public void finishedSceneOpensTheNextAndShowsItsStars() {
		// Levels 1 to 32 make up scene 0. A score of 3330 gives scenexing2 here, while 3329 in the
		// last test gives scenexing1, so the pair sits on either side of a star boundary.
		save(1, 32, 3330);
		ScenesActivity a = start();
		assertEquals("scene01 scene11 scene20", art(a));
		assertEquals(R.drawable.scenexing2, starArt(a, 0));
		assertFalse(a.findViewById(R.id.ivxunzhang).isShown());
		assertEquals(-1, tap(a, 2));
		assertEquals(1, tap(a, 1));
	}

	@Test
	public void allLevelsDoneShowsTheMedal() {
		// Levels 1–32, 33–64 and 65–96 fill scenes 0, 1 and 2, and the three scores chosen lead to
		// the three different star arts asserted below.
		save(1, 32, 3329);
		save(33, 64, 6769);
		save(65, 96, 6770);
		ScenesActivity a = start();
		assertEquals("scene01 scene11 scene21", art(a));
		assertEquals(R.drawable.scenexing1, starArt(a, 0));
		assertEquals(R.drawable.scenexing2, starArt(a, 1));
		assertEquals(R.drawable.scenexing3, starArt(a, 2));
		assertTrue(a.findViewById(R.id.ivxunzhang).isShown());
		assertEquals(2, tap(a, 2));
	}
}
