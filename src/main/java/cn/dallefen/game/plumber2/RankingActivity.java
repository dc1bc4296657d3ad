/*
 * Builds a full-screen, untitled ranking screen from the application's stored player name and the
 * sum of every value in the "score" preferences.
 */
package cn.dallefen.game.plumber2;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Ranking screen. There is no ranking server, so it shows the player's name and total score, the
 * sum of the best level scores kept in "score".
 */
public class RankingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why these two calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);

		Plumber2App app = (Plumber2App) getApplicationContext();
		int iTotal = 0;
		// Every stored value is cast to Integer, so the file must hold only ints. An empty file
		// gives 0, and keys 1 = 9000 and 2 = 4500 give 13500.
		for (Object score : getSharedPreferences("score", 0).getAll().values()) {
			iTotal += (Integer) score;
		}
		((TextView) findViewById(R.id.tvRankName)).setText(app.gGameName);
		((TextView) findViewById(R.id.tvRankScore)).setText(getString(R.string.score) + ": " + iTotal);
	}
}
