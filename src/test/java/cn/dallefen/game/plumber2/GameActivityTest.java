/*
 * Drives GameActivity under Robolectric the way a player would: levels are started by intent,
 * tiles are tapped through the window, and the main looper is advanced by hand. The level timer
 * runs in real time, so tick sleeps before idling, whereas idle only advances the looper clock. A
 * small backtracking solver works out a winning form for every tile, and win taps each tile round
 * to it. GameActivity's own findPath still decides whether a board counts as solved. Private
 * fields are read and written by reflection through get and set.
 */
package cn.dallefen.game.plumber2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.easymobi.android.pay.mminenet.EMMMIntenetManager;

/** A level as MenuActivity starts it (extra "tag" = scene, flags = level in the scene). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private final List<ActivityController<GameActivity>> started = new ArrayList<>();

	@Before
	public void media() {
		// Gives every media source a 1000 ms duration and no preparation delay, so the activity's
		// MediaPlayer can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() {
		// Puts the payment result back to unpaid so a paid test does not leak into the next.
		EMMMIntenetManager.setPayResult(0);
		for (ActivityController<GameActivity> c : started) c.pause(); // cancels the real-time timer
	}

	private GameActivity start(int scene, int level) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("tag", scene).setFlags(level);
		// setup runs the activity through create, start and resume; the flags carry the level
		// number.
		started.add(Robolectric.buildActivity(GameActivity.class, i).setup());
		GameActivity a = started.get(started.size() - 1).get();
		// The random turns now and then deal a board that is solved already (about 1 in 50 for
		// level 2): it is dealt again before the first check would count it as won.
		Method init = GameActivity.class.getDeclaredMethod("initLevelImages", int.class);
		init.setAccessible(true);
		// Each new deal is pushed to the grid through notifyDataSetChanged, so later taps land on
		// the tiles now in levelImages.
		while (solved(a)) {
			init.invoke(a, (int) get(a, "iNowLevel"));
			((BaseAdapter) ((GridView) a.findViewById(R.id.gridview)).getAdapter()).notifyDataSetChanged();
		}
		// Lets the activity's startup messages run before the test goes on.
		idle(500);
		return a;
	}

	/**
	 * Asks findPath about each start in turn, after resetting the shared stack to the single entry
	 * {0, s}. The board counts as solved only if every start finds its path.
	 */
	private static boolean solved(GameActivity a) throws Exception {
		Stack<int[]> stack = get(a, "stack");
		for (int s : GameActivityTest.<List<Integer>>get(a, "iStart")) {
			stack.clear();
			stack.push(new int[] { 0, s });
			if (!a.findPath(s)) return false;
		}
		return true;
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due, without real time
		// passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the real-time timer tick, then delivers what it posted. */
	private static void tick(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(GameActivity a, String name) throws Exception {
		Field f = GameActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(a);
	}

	private static void set(GameActivity a, String name, Object v) throws Exception {
		Field f = GameActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(a, v);
	}

	private static int score(GameActivity a) throws Exception {
		return get(a, "iScore");
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("a dialog is showing", d != null && d.isShowing());
		return d;
	}

	/** A finger on the centre of the cell, through the window as a player's touch goes. */
	private static void tap(GameActivity a, int cell) {
		View c = ((GridView) a.findViewById(R.id.gridview)).getChildAt(cell);
		int[] xy = new int[2];
		// Window coordinates are used because the event goes to the decor view, which routes it
		// down to the cell as a real touch would be routed.
		c.getLocationInWindow(xy);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action,
					xy[0] + c.getWidth() / 2f, xy[1] + c.getHeight() / 2f, 0));
		// Runs what the taps posted on the main looper at the current time.
		idle(0);
	}

	private static void assertLevelMenu(GameActivity a, int scene) {
		// getNextStartedActivity consumes the recorded intent, so each start can be checked only
		// once.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(scene, next.getIntExtra("tag", -1));
		assertTrue(a.isFinishing());
	}

	// A small solver with its own idea of the tiles; GameActivity's findPath has the last word.
	private int[] sol, mark;
	private boolean[] fixed;
	private List<Integer> starts;
	private int end;

	private static int code(GameActivity a, int res) {
		// getResourceName gives package:type/entry. The part after the slash loses its first two
		// characters, the "a" and the one-digit scene, the same shape getIdentifier rebuilds in
		// everyLevelCanBeWon.
		return Integer.parseInt(a.getResources().getResourceName(res).split("/")[1].substring(2));
	}

	/** The codes a tile turns through, in tap order. */
	private static int[] family(int c) {
		// This solver treats 41 and 60 as having a single form.
		if (c == 41 || c == 60) return new int[] { c };
		int[] f = new int[c < 20 ? 2 : 4];
		// A family runs upward from the tens digit plus 1: 23 gives 21, 22, 23, 24, and 12 gives
		// 11, 12.
		for (int i = 0; i < f.length; i++) f[i] = c - c % 10 + 1 + i;
		return f;
	}

	/** Openings: 1 up, 2 right, 4 down, 8 left. */
	private static int open(int c) {
		if (c == 41 || c == 60) return 15;
		// Codes in the 500s open on one side only, picked by their last digit.
		if (c > 500 && c < 600) return new int[] { 8, 1, 2, 4 }[c % 10 - 1];
		// Other codes index this table by c % 100 - 11, so it covers codes ending 11 to 34.
		return new int[] { 5, 10, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 12, 9, 0, 0, 0, 0, 0, 0, 13, 11, 7, 14 }[c % 100 - 11];
	}

	/**
	 * Index d matches opening bit 1 << d on a board eight cells wide: up -8, right +1, down +8,
	 * left -1. (d + 2) % 4 is the opposite side.
	 */
	private static final int[] STEP = { -8, 1, 8, -1 };

	/**
	 * Places pipe k: tries each form of start tile k and walks out of its lowest opening. Reaching
	 * k == starts.size() means every start has been routed.
	 */
	private boolean solve(int k) {
		if (k == starts.size()) return true;
		int s = starts.get(k);
		for (int c : family(sol[s])) {
			sol[s] = c;
			if (walk(s, Integer.numberOfTrailingZeros(open(c)), k + 1)) return true;
		}
		return false;
	}

	/**
	 * A depth-first step from cell from in direction d for path number k, one more than the
	 * start's index, so mark 0 means unvisited.
	 */
	private boolean walk(int from, int d, int k) {
		int n = from + STEP[d], back = (d + 2) % 4;
		// A move right off column 7 or left off column 0 would wrap to another row, so it is
		// rejected along with leaving rows 0 to 4.
		if (n < 0 || n >= 40 || d == 1 && from % 8 == 7 || d == 3 && from % 8 == 0) return false;
		// Codes under 10 and the 500s block the way, and a cell already marked by this path cannot
		// be crossed twice.
		if (sol[n] < 10 || sol[n] / 100 == 5 || mark[n] == k) return false;
		boolean was = fixed[n];
		int old = sol[n], oldMark = mark[n];
		// A cell fixed by an earlier path keeps its form; a free cell may take any form that opens
		// back toward from.
		for (int c : was ? new int[] { old } : family(old)) {
			if ((open(c) & 1 << back) == 0) continue;
			sol[n] = c;
			fixed[n] = true;
			mark[n] = k;
			if (n == end) {
				if (solve(k)) return true; // the next start
			} else {
				// Leaves through each other opening of the chosen form, so a cell open on all
				// sides tries three exits.
				for (int d2 = 0; d2 < 4; d2++)
					if (d2 != back && (open(c) & 1 << d2) != 0 && walk(n, d2, k)) return true;
			}
		}
		// On failure the cell is restored exactly, so sibling branches see the board as it was.
		sol[n] = old;
		fixed[n] = was;
		mark[n] = oldMark;
		return false;
	}

	private int[] solveBoard(GameActivity a) throws Exception {
		// The codes come from the drawable names in the live levelImages array.
		int[] images = get(a, "levelImages");
		sol = new int[40];
		for (int i = 0; i < 40; i++) sol[i] = code(a, images[i]);
		mark = new int[40];
		fixed = new boolean[40];
		starts = get(a, "iStart");
		end = get(a, "iEnd");
		assertTrue(solve(0));
		// Cloned because sol is reused by the next solveBoard.
		return sol.clone();
	}

	/** Taps every tile round to the solver's rotation and waits for the result dialog. */
	private Dialog win(GameActivity a) throws Exception {
		int[] target = solveBoard(a), images = get(a, "levelImages");
		for (int i = 0; i < 40; i++) {
			List<Integer> f = new ArrayList<>();
			for (int c : family(code(a, images[i]))) f.add(c);
			// The taps needed to step forward from the current form to the target. With forms 21
			// to 24, current 23 and target 21, (0 - 2 + 4) % 4 = 2 taps; one-form tiles need none.
			for (int t = (f.indexOf(target[i]) - f.indexOf(code(a, images[i])) + f.size()) % f.size(); t > 0; t--)
				tap(a, i);
		}
		// Four seconds of looper time lets the win be noticed and its dialog shown.
		idle(4000);
		return dialog();
	}

	@Test
	public void tutorialWonByTheHintedTapsAndALevelLostOnTime() throws Exception {
		// The ivHelp hint must still be visible before each of these four taps.
		GameActivity a = start(0, 1);
		for (int cell : new int[] { 3, 17, 21, 35 }) {
			assertEquals(View.VISIBLE, a.findViewById(R.id.ivHelp).getVisibility());
			tap(a, cell);
		}
		idle(4000);
		Dialog d = dialog();
		// The win saved the level's score with the level number as key.
		int score = a.getSharedPreferences("score", 0).getInt("1", 0);
		assertEquals(score(a), score);
		int stars = 0;
		for (int id : new int[] { R.id.ivXing1, R.id.ivXing2, R.id.ivXing3 }) {
			ImageView star = d.findViewById(id);
			if (star.getDrawable() != null && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.xing) stars++;
		}
		// The expected stars follow the saved score: 6770 or more gives three, 3330 or more two,
		// otherwise one.
		assertEquals(score >= 6770 ? 3 : score >= 3330 ? 2 : 1, stars);
		tick(300);
		assertEquals(score, score(a)); // the timer stopped with the win

		GameActivity b = start(0, 2);
		int[] board = ((int[]) get(b, "levelImages")).clone();
		// Pause, stop, restart and resume must keep the dealt board rather than deal a new one.
		started.get(1).pause().stop().restart().resume(); // Home, then back to the game
		idle(500);
		assertArrayEquals(board, get(b, "levelImages"));
		set(b, "iScore", 30);
		tick(800);
		assertEquals(b.getString(R.string.over), ((TextView) dialog().findViewById(R.id.title)).getText());
		// A lost level saves no score.
		assertEquals(0, b.getSharedPreferences("score", 0).getInt("2", 0));
	}

	@Test
	public void againNextHomeAndTheDoorAfterLevel96() throws Exception {
		GameActivity a = start(0, 4);
		Dialog d = win(a);
		d.findViewById(R.id.again).performClick();
		idle(500);
		assertFalse(d.isShowing());
		// Again replays the same level; the level button still reads 4.
		assertEquals("4", ((Button) a.findViewById(R.id.level)).getText().toString());
		win(a).findViewById(R.id.next).performClick();
		idle(500);
		assertEquals("5", ((Button) a.findViewById(R.id.level)).getText().toString());
		win(a).findViewById(R.id.next).performClick(); // level 5 without "MORE", unpaid
		idle(100);
		assertLevelMenu(a, 0);

		// Home from a win returns to the menu of the level's own scene, here 1.
		GameActivity b = start(1, 7);
		win(b).findViewById(R.id.home).performClick();
		assertLevelMenu(b, 1);

		// Scene 2's level 32 is the last one: the (level - 1) / 32 split in everyLevelCanBeWon
		// puts levels 65 to 96 in scene 2.
		GameActivity c = start(2, 32);
		d = win(c);
		// Its result dialog swaps the next button for the door, which opens a web page through
		// ACTION_VIEW.
		assertEquals(View.VISIBLE, d.findViewById(R.id.door).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.next).getVisibility());
		d.findViewById(R.id.door).performClick();
		Intent web = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http"));
	}

	@Test
	public void pauseDialogContinueRestartAndBack() throws Exception {
		GameActivity a = start(0, 2);
		a.findViewById(R.id.butOption).performClick();
		// tick rather than idle, since the pause must hold against the real-time timer.
		tick(150);
		Dialog d = dialog();
		int s = score(a);
		tick(400);
		assertEquals(s, score(a));
		d.findViewById(R.id.btn_continue).performClick();
		idle(100);
		assertFalse(d.isShowing());
		tick(400);
		// After continue the timer runs again and the score falls.
		assertTrue(score(a) < s);
		a.findViewById(R.id.butOption).performClick();
		tick(150);
		s = score(a);
		dialog().findViewById(R.id.btn_gamerestart).performClick();
		idle(100);
		// Restart deals the level afresh with a higher score than the spent one.
		assertTrue(score(a) > s);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertLevelMenu(a, 0);
	}

	@Test
	public void pauseTimeThenTheStore() throws Exception {
		GameActivity a = start(0, 2);
		Plumber2App app = (Plumber2App) a.getApplication();
		Button pause = a.findViewById(R.id.btnPause);
		pause.performClick();
		tick(200);
		int s = score(a);
		tick(500);
		// Paused time freezes the score.
		assertEquals(s, score(a));
		// The pause spent one of the five pause times the app starts with.
		assertEquals(4, app.getPauseTimes());
		assertFalse(pause.getText().toString().isEmpty()); // counting down

		// With no pause times left, the pause button opens the store instead.
		app.setPauseTimes(0);
		pause.performClick();
		idle(100);
		Dialog store = dialog();
		store.findViewById(R.id.buy2).performClick(); // unpaid
		idle(100);
		// An unpaid purchase leaves the store open and the count unchanged.
		assertTrue(store.isShowing());
		assertEquals(0, app.getPauseTimes());
		EMMMIntenetManager.setPayResult(1);
		store.findViewById(R.id.buy3).performClick();
		idle(100);
		assertFalse(store.isShowing());
		// A paid buy3 raises the count from 0 to 12, and the label follows.
		assertEquals(12, app.getPauseTimes());
		assertEquals("12", ((TextView) a.findViewById(R.id.btnPauseTimes)).getText().toString());
	}

	@Test
	public void offer8RemovesTheTimerEvenAfterTheGameIsResumedOrReplayed() throws Exception {
		GameActivity a = start(0, 2);
		((Plumber2App) a.getApplication()).setPauseTimes(0);
		// With no pause times left this click opens the store, where buy8 is bought paid.
		a.findViewById(R.id.btnPause).performClick();
		idle(100);
		EMMMIntenetManager.setPayResult(1);
		dialog().findViewById(R.id.buy8).performClick();
		idle(100);
		started.get(0).pause().resume(); // the billing screen, a call, the home key
		tick(150);
		int s = score(a);
		tick(500);
		// From that purchase on, the score no longer moves with time.
		assertEquals(s, score(a));

		win(a).findViewById(R.id.again).performClick(); // the replayed level keeps the score too
		tick(150);
		s = score(a);
		tick(500);
		assertEquals(s, score(a));
	}

	@Test
	public void everyLevelCanBeWon() throws Exception {
		GameActivity a = start(0, 2);
		a.getSharedPreferences("score", 0).edit().putInt("1", 5).commit(); // level 1 from its string
		Method init = GameActivity.class.getDeclaredMethod("initLevelImages", int.class);
		init.setAccessible(true);
		// All 96 levels are dealt in one activity, 32 to a scene, with the scene field set before
		// each deal.
		for (int level = 1; level <= 96; level++) {
			int scene = (level - 1) / 32;
			set(a, "iScene", scene);
			init.invoke(a, level);
			int[] target = solveBoard(a), images = get(a, "levelImages");
			for (int i = 0; i < 40; i++)
				if (target[i] != code(a, images[i]))
					images[i] = a.getResources().getIdentifier("a" + scene + target[i], "drawable", a.getPackageName());
			// findPath, not the test's solver, has the final say that the level can be won.
			assertTrue("level " + level, solved(a));
		}
	}
}
