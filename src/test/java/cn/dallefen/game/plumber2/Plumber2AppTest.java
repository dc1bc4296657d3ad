/*
 * Tests Plumber2App's stored identity and its rename dialog. The first start saves a 36-character
 * device id, a default name built from the gamename string and five pause times in "plumber2.scr",
 * and a later onCreate keeps what is stored. The dialog is opened through alertDialog with a flag
 * and a Handler. It saves a changed name, then either sends message 1001 or, with CK_FLAG_NOTIP,
 * opens RankingActivity.
 */
package cn.dallefen.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Plumber2AppTest {

	/**
	 * The what codes the app sent through handler. JUnit builds a new instance for each test, so
	 * the list starts empty each time.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	/**
	 * Bound to the main looper, so messages arrive only when the test idles it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

	private static SharedPreferences prefs() {
		// The app's own preferences file, read directly to see what it saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("plumber2.scr", Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartKeepsDeviceIdNameAndPauseCount() {
		Plumber2App app = (Plumber2App) RuntimeEnvironment.getApplication();
		String sId = prefs().getString("phoneid", null);
		assertEquals(app.gPhoneID, sId);
		// The id is generated on first start and is 36 characters long.
		assertEquals(36, sId.length());
		assertTrue(app.gGameName.startsWith(app.getString(R.string.gamename)));
		assertEquals(app.gGameName, prefs().getString("name", null));
		assertEquals(5, app.getPauseTimes());

		app.setPauseTimes(3);
		prefs().edit().putString("name", "Tom").commit();
		// A second onCreate must read the stored id, name and pause times instead of replacing
		// them.
		app.onCreate();
		assertEquals(sId, app.gPhoneID);
		assertEquals("Tom", app.gGameName);
		assertEquals(3, app.getPauseTimes());
	}

	private void rename(Plumber2App app, Activity activity, int iFlag, String sName, int iButton) {
		app.alertDialog(activity, iFlag, handler);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_et_name)).setText(sName);
		ShadowDialog.getLatestDialog().findViewById(iButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void renameDialogSavesAndReportsTheNewName() {
		Plumber2App app = (Plumber2App) RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String sOld = app.gGameName;

		// Negative discards the typed name.
		rename(app, activity, Plumber2App.CK_FLAG_SHOWTIP, "Ann", R.id.btnNegative);
		assertEquals(sOld, prefs().getString("name", null));
		// Positive with the unchanged name sends nothing but saves "tip" as false.
		rename(app, activity, Plumber2App.CK_FLAG_SHOWTIP, sOld, R.id.btnPositive);
		assertTrue(messages.isEmpty());
		assertFalse(prefs().getBoolean("tip", true));

		rename(app, activity, Plumber2App.CK_FLAG_SHOWTIP, "Tom", R.id.btnPositive);
		assertEquals("Tom", prefs().getString("name", null));
		// A real change is saved and reported once as message 1001, and no screen is opened.
		assertEquals(List.of(1001), messages);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void renameFromRankingOpensRankingWithNameAndTotal() {
		Plumber2App app = (Plumber2App) RuntimeEnvironment.getApplication();
		// Two saved scores, 9000 and 4500, for the ranking screen to sum.
		app.getSharedPreferences("score", 0).edit().putInt("1", 9000).putInt("2", 4500).commit();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// With CK_FLAG_NOTIP the new name sends no message. RankingActivity opens instead, marked
		// with INTENT_CHANGE_NAME.
		rename(app, activity, Plumber2App.CK_FLAG_NOTIP, "Bob", R.id.btnPositive);
		assertTrue(messages.isEmpty());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RankingActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(Plumber2App.INTENT_CHANGE_NAME, false));

		// The ranking screen shows the new name and the total, 9000 + 4500 = 13500.
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
		assertEquals("Bob", ((TextView) ranking.findViewById(R.id.tvRankName)).getText().toString());
		assertEquals(app.getString(R.string.score) + ": 13500",
				((TextView) ranking.findViewById(R.id.tvRankScore)).getText().toString());
	}
}
