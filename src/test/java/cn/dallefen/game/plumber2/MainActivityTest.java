/*
 * Checks MainActivity's buttons under Robolectric: play, the settings panel that slides in and
 * out, the sound toggle, the about, help and exit dialogs, and the gift purchase, which succeeds
 * only when the pay result is set to paid. Each dialog is reached by a click followed by one
 * second of looper time.
 */
package cn.dallefen.game.plumber2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.easymobi.android.pay.mminenet.EMMMIntenetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void unpaid() {
		// Resets the pay result so a paid test does not leak into the next.
		EMMMIntenetManager.setPayResult(0);
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		// One second of looper time lets dialogs and animations start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static Dialog tap(MainActivity main, int id) {
		main.findViewById(id).performClick();
		idle();
		// Returns the last dialog shown, which the click is expected to have opened.
		return ShadowDialog.getLatestDialog();
	}

	private static void close(Dialog d) {
		d.findViewById(R.id.btn_dialog_close).performClick();
		assertFalse(d.isShowing());
	}

	/** Taps Settings and gives how far below its place the panel ends (mdpi: px = dp), from how far it started. */
	private static float slide(MainActivity main, View panel) {
		main.findViewById(R.id.btn_Shezhi).performClick();
		idle();
		Animation a = panel.getAnimation();
		// The Y translation at the animation's first and last instant.
		float from = dy(a, a.getStartTime()), to = dy(a, a.getStartTime() + a.getDuration());
		// The two ends always add up to 135 px, so the panel travels the same distance each way
		// and only the direction differs.
		assertEquals(135f, from + to, 0f);
		return to;
	}

	private static float dy(Animation a, long time) {
		Transformation t = new Transformation();
		// Samples the transformation at an absolute time, so it works without the animation ever
		// running.
		a.getTransformation(time, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return m[Matrix.MTRANS_Y];
	}

	private static String content(Dialog d) {
		return ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString();
	}

	@Test
	public void menuButtonsDoTheirJobs() {
		MainActivity main = start();
		main.findViewById(R.id.play).performClick();
		assertEquals(ScenesActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		View panel = main.findViewById(R.id.layoutBtn);
		// The panel starts hidden. The first Settings tap slides it in to rest at 0, and the
		// second slides it back out to end 135 below.
		assertFalse(panel.isShown());
		assertEquals(0f, slide(main, panel), 0f);
		assertTrue(panel.isShown());
		assertEquals(135f, slide(main, panel), 0f);

		View music = main.findViewById(R.id.btn_Music);
		music.performClick();
		// Music off is saved as false under "sound" in the "sound" preferences, and the button
		// shows the closed background.
		assertFalse(main.getSharedPreferences("sound", 0).getBoolean("sound", true));
		assertEquals(R.drawable.btn_main_music_close_bg,
				shadowOf(music.getBackground()).getCreatedFromResId());

		Dialog about = tap(main, R.id.btn_About);
		// About shows the aboutContent lines joined by newlines.
		assertEquals(String.join("\n", main.getResources().getStringArray(R.array.aboutContent)), content(about));
		close(about);
		Dialog help = tap(main, R.id.btn_Help);
		assertEquals(main.getString(R.string.helpContent), content(help));
		close(help);

		main.findViewById(R.id.btn_Exit).performClick();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		// Negative dismisses without exiting.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		// Back opens a fresh exit dialog rather than reusing the first.
		assertNotSame(exit, back);
		back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(back.isShowing());
		// Negative on the Back dialog also leaves the activity open.
		assertFalse(main.isFinishing());
	}

	@Test
	public void giftIsBoughtOnlyWhenPaid() {
		MainActivity main = start();
		Plumber2App app = (Plumber2App) main.getApplication();
		tap(main, R.id.btn_About).onBackPressed(); // closed with Back, not its close button
		Dialog gift = tap(main, R.id.btn_gift);
		assertTrue(gift.isShowing());
		gift.findViewById(R.id.btn_buy).performClick();
		idle();
		assertTrue(gift.isShowing());
		// Unpaid, the gift dialog stays, pause times stay at the starting 5 and the gift button
		// remains.
		assertEquals(5, app.getPauseTimes());
		assertTrue(main.findViewById(R.id.btn_gift).isShown());

		EMMMIntenetManager.setPayResult(1);
		gift.findViewById(R.id.btn_buy).performClick();
		idle();
		// A paid buy shows the success toast, closes the dialog, adds one pause time and records
		// "gift" as false in "pay".
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertFalse(gift.isShowing());
		assertFalse(main.getSharedPreferences("pay", 0).getBoolean("gift", true));
		assertEquals(6, app.getPauseTimes());
		assertFalse(main.findViewById(R.id.btn_gift).isShown());
		// A fresh MainActivity reads that record and hides the gift button too.
		assertFalse(start().findViewById(R.id.btn_gift).isShown());
	}
}
