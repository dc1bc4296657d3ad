/*
 * Tests a scene's level menu. Its levels are split into pages of a ScrollLayout with one dot per
 * page, and each level's image and label depend on the scores saved in "score". Tapping a level
 * starts GameActivity, or does nothing when the level is locked or unpaid. Scores are written
 * before the activity starts, so it reads them on creation.
 */
package cn.dallefen.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.easymobi.android.pay.mminenet.EMMMIntenetManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@After
	public void unpaid() {
		// Back to unpaid after each test.
		EMMMIntenetManager.setPayResult(0);
	}

	private static void scoreLevels(int iLast, int iScore) {
		SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
				.getSharedPreferences("score", Context.MODE_PRIVATE).edit();
		for (int i = 1; i <= iLast; i++) {
			edit.putInt(String.valueOf(i), iScore);
		}
		// commit writes synchronously, so the menu built next already sees the scores.
		edit.commit();
	}

	private static ActivityController<MenuActivity> start(int iScene) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
		intent.putExtra("tag", iScene);
		// setup takes the menu through create, start and resume; "tag" picks the scene.
		return Robolectric.buildActivity(MenuActivity.class, intent).setup();
	}

	private static MenuActivity open(int iScene) {
		return start(iScene).get();
	}

	private static GridView page(MenuActivity menu, int iPage) {
		// Child i of the ScrollLayout is the GridView for page i.
		return (GridView) ((ScrollLayout) menu.findViewById(R.id.ScrollLayoutTest)).getChildAt(iPage);
	}

	private static void tap(GridView page, int iPosition) {
		View item = page.getChildAt(iPosition);
		// Clicks the item straight through the GridView, without a touch.
		page.performItemClick(item, iPosition, iPosition);
	}

	private static int imageOf(View view) {
		// Compares by the resource id the drawable was created from.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sceneLevelsOnTwoPagesOpenUpToTheNextUnscored() {
		scoreLevels(2, 8000);
		MenuActivity menu = open(0);

		// Scene 0 has two pages. Dots are found by ids equal to their page index, and dot2 marks
		// the page shown.
		assertEquals(2, ((ScrollLayout) menu.findViewById(R.id.ScrollLayoutTest)).getChildCount());
		assertEquals(R.drawable.dot2, imageOf(menu.findViewById(0)));
		assertEquals(R.drawable.dot1, imageOf(menu.findViewById(1)));
		GridView first = page(menu, 0);
		// A full page holds 16 levels.
		assertEquals(16, first.getAdapter().getCount());
		RelativeLayout scored = (RelativeLayout) first.getChildAt(0);
		// Level 1 is scored, so it shows menu3 and its number.
		assertEquals(R.drawable.menu3, imageOf(scored.getChildAt(0)));
		assertEquals("1", ((TextView) scored.getChildAt(1)).getText().toString());
		RelativeLayout next = (RelativeLayout) first.getChildAt(2);
		// Level 3, the first unscored, is open and shows menu0.
		assertEquals(R.drawable.menu0, imageOf(next.getChildAt(0)));
		RelativeLayout locked = (RelativeLayout) first.getChildAt(3);
		// Level 4 is locked: menu4 and no number.
		assertEquals(R.drawable.menu4, imageOf(locked.getChildAt(0)));
		assertEquals("", ((TextView) locked.getChildAt(1)).getText().toString());

		tap(first, 3);
		// A locked level starts nothing.
		assertNull(shadowOf(menu).getNextStartedActivity());
		tap(first, 2);
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("tag", -1));
		// The flags carry the level number, position 2 + 1 = 3, and the menu closes behind the
		// game.
		assertEquals(3, game.getFlags());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void swipingChangesPageAndDotReturningKeepsThePagesAndBackOpensSceneMap() {
		scoreLevels(50, 5000);
		ActivityController<MenuActivity> controller = start(1);
		MenuActivity menu = controller.get();
		ScrollLayout pages = (ScrollLayout) menu.findViewById(R.id.ScrollLayoutTest);
		// With keys 1 to 50 scored and 32 levels to a scene, scene 1's first unscored level, 51,
		// is its 19th and sits on page 1. That page is shown at start, so the scroll equals one
		// page width.
		assertEquals(R.drawable.dot2, imageOf(menu.findViewById(1)));
		assertEquals(pages.getWidth(), pages.getScrollX());

		long t = SystemClock.uptimeMillis();
		// The finger moves right 550 px in 180 ms, far above the 600 px/s fling threshold, so the
		// release snaps to the previous page.
		float[] xs = { 100, 200, 300, 400, 500, 600, 650 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Dispatched to the group, so onInterceptTouchEvent sees the down and claims the moves
			// once they pass the touch slop.
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, xs[i], 200, 0));
		}
		// The dots change at once, since the listener hears the new page before the scroll
		// animates.
		assertEquals(R.drawable.dot2, imageOf(menu.findViewById(0)));
		assertEquals(R.drawable.dot1, imageOf(menu.findViewById(1)));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// computeScroll is called by hand to apply the scroller's final position once the looper
		// time has passed.
		pages.computeScroll();
		assertEquals(0, pages.getScrollX());

		controller.pause().stop().restart().resume(); // Home, then back to the menu
		// Returning must not add pages or dots again, and page 0 stays current.
		assertEquals(2, pages.getChildCount());
		assertEquals(2, ((LinearLayout) menu.findViewById(R.id.menuDianLayout)).getChildCount());
		assertEquals(R.drawable.dot1, imageOf(menu.findViewById(0)));
		assertEquals(R.drawable.dot2, imageOf(menu.findViewById(1)));

		// Back leads to the scene map, ScenesActivity.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ScenesActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void levelSixOfSceneZeroOpensOnlyWhenPaid() {
		// With levels 1 to 5 scored, level 6 is the next open one, at position 5.
		scoreLevels(5, 8000);
		MenuActivity menu = open(0);
		tap(page(menu, 0), 5);
		shadowOf(Looper.getMainLooper()).idle();
		// Unpaid, no game starts, the menu stays and "MORE" is not set in "pay".
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
		assertFalse(menu.getSharedPreferences("pay", 0).getBoolean("MORE", false));

		EMMMIntenetManager.setPayResult(1);
		tap(page(menu, 0), 5);
		shadowOf(Looper.getMainLooper()).idle();
		// Paid, "MORE" is saved and level 6 starts.
		assertTrue(menu.getSharedPreferences("pay", 0).getBoolean("MORE", false));
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(6, game.getFlags());
	}
}
