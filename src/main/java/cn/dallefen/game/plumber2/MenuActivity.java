/*
 * Level-select screen for one scene, picked by the "tag" extra. It lays out the scene's level
 * tiles, at most 32 and 16 per page, in a ScrollLayout with one indicator dot per page. onCreate
 * counts the available levels from string resources, and each onStart rebuilds the pages from
 * saved scores and jumps to the page holding the next level. Tapping an unlocked tile starts
 * GameActivity with the scene and level, except that scene 0 level 6 goes through a PayDialog
 * until the "MORE" flag is stored; mHandler then saves the flag and launches the level.
 */
package cn.dallefen.game.plumber2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dallefen.game.plumber2.pay.PayDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuActivity extends Activity {

	private static final String TAG = "ScrollLayoutTest";

	private static final String APP_PACKEGE = "cn.dallefen.game.plumber2";

	/**
	 * Tiles per GridView page; a full scene of 32 levels fills two pages.
	 */
	static final int APP_PAGE_SIZE = 16;
	
	private static final int SCENE_ITEM_COUNT = 32;

	protected static final int PLAYMORE = 120001;

	/**
	 * Starts at 100 and is raised in onCreate while further level strings exist.
	 */
	private int iMaxLevel = 100;

	/**
	 * Highest level number among the saved score keys; stays 0 when nothing is saved.
	 */
	private int iOkLevel = 0;

	private ScrollLayout mScrollLayout;

	private LinearLayout llMenuDian;

	private SharedPreferences spQueryData;

	private TextView rText;
	
	private int iPaddingLeft, iPaddingTop;

	private DisplayMetrics dm;
	
	private RelativeLayout rlMenu;
	
	private int iScene;

	private int iCurPosition;

	/**
	 * Score thresholds: a positive score below XING_ER shows menu1, from XING_ER up to below
	 * XING_SAN shows menu2, and XING_SAN or more shows menu3.
	 */
	private static final int XING_ER = 3330;
	
	private static final int XING_SAN = 6770;

	private SharedPreferences more;

	private boolean hasMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		more = getSharedPreferences("pay", 0);
		hasMore = more.getBoolean("MORE", false);
		
		// The starting intent must carry extras with the "tag" scene index, or getExtras returns
		// null here.
		iScene = getIntent().getExtras().getInt("tag");
		
		llMenuDian = (LinearLayout) findViewById(R.id.menuDianLayout);
		rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
		// Example: scene 2 uses drawable bgscene2; getIdentifier returns 0 when no such drawable
		// exists.
		int iMenuBg = getResources().getIdentifier("bgscene" + iScene,
				"drawable", APP_PACKEGE);
		rlMenu.setBackgroundResource(iMenuBg);
		spQueryData = getSharedPreferences("score", 0);
		// Example: if level101 and level102 strings exist but level103 does not, iMaxLevel ends at
		// 102; without level101 it stays 100.
		while (true) {
			if (getResources().getIdentifier("level" + (iMaxLevel + 1),
					"string", APP_PACKEGE) != 0) {
				iMaxLevel++;
			} else {
				break;
			}
		}
		dm = getApplicationContext().getResources().getDisplayMetrics();
		
		iPaddingLeft = (int) (68f*dm.density);
		iPaddingTop = (int) (45f*dm.density);

		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
		mScrollLayout.setOnItemSelectedListener(mItemSelected);
	}

	@Override
	protected void onStart() {

		super.onStart();

		initViews();
		// Example: iOkLevel 40 gives 40/32 = 1 in integer division, so scene 1 opens on page
		// (40-32)/16 = 0, and iOkLevel 50 gives page 1; other scenes open on page 0.
		iCurPosition = (((int) Math.ceil(iOkLevel / SCENE_ITEM_COUNT)) == iScene ? (iOkLevel - iScene
				* SCENE_ITEM_COUNT)
				/ APP_PAGE_SIZE
				: 0);
		((ImageView) findViewById(iCurPosition))
				.setImageResource(R.drawable.dot2);
		mScrollLayout.setCurScreen(iCurPosition);
	}

	public void initViews() {
		// onStart runs again after the menu was stopped: the pages and dots are built anew.
		mScrollLayout.removeAllViews();
		llMenuDian.removeAllViews();
		// Every key in the score file must parse as an integer, or parseInt throws
		// NumberFormatException; iOkLevel only grows, so it keeps the highest value across starts.
		for (String k : spQueryData.getAll().keySet()) {
			if (k != null && Integer.parseInt(k) > iOkLevel) {
				iOkLevel = Integer.parseInt(k);
			}
		}
		ArrayList<HashMap<String, Object>> arrlMenu = new ArrayList<HashMap<String, Object>>();
		int iTemp = 0;
		// Last level of this scene: (iScene+1)*32 unless that reaches iMaxLevel. Example with
		// iMaxLevel 100: scene 1 covers 33 to 64, scene 3 covers 97 to 100.
		if ((iScene + 1) * SCENE_ITEM_COUNT < iMaxLevel) {
			iTemp = (iScene + 1) * SCENE_ITEM_COUNT;
		} else {
			iTemp = iMaxLevel;
		}
		for (int i = iScene * SCENE_ITEM_COUNT + 1; i < iTemp + 1; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Every level up to one past the highest scored level is unlocked; the label is the
			// level's number within the scene, 1 to 32.
			if (i <= iOkLevel + 1) {
				int iScore = spQueryData.getInt(String.valueOf(i), 0);
				if (iScore > 0 && iScore < XING_ER) {
					map.put("ivMenuItem", R.drawable.menu1);
				} else if (iScore >= XING_ER && iScore < XING_SAN) {
					map.put("ivMenuItem", R.drawable.menu2);
				} else if (iScore >= XING_SAN) {
					map.put("ivMenuItem", R.drawable.menu3);
				} else {
					map.put("ivMenuItem", R.drawable.menu0);
				}
				// 名字换成关卡
				map.put("tvMenuItem", String.valueOf(i - iScene * SCENE_ITEM_COUNT));
			} else {
				// Locked tiles get an empty label, which makes the click listener ignore them.
				map.put("ivMenuItem", R.drawable.menu4);
				map.put("tvMenuItem", "");
			}
			arrlMenu.add(map);
		}
		// Example: 32 tiles give 2 pages, 4 tiles give 1.
		int PageCount = (int) Math.ceil(arrlMenu.size() / (double) APP_PAGE_SIZE);
		Log.e(TAG, "size:" + arrlMenu.size() + " page:" + PageCount);
		for (int i = 0; i < PageCount; i++) {
			GridView appPage = new GridView(this);
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
			appPage.setAdapter(new AppAdapter(this, arrlMenu, i));
			appPage.setNumColumns(4);
			appPage.setColumnWidth((int) (60f*dm.density));
			appPage.setPadding(iPaddingLeft, iPaddingTop, 0, 0);
			appPage.setOnItemClickListener(listener);
			appPage.setBackgroundResource(R.drawable.gvbg);
			mScrollLayout.addView(appPage);

			ImageView ivDian = new ImageView(this);
			ivDian.setImageResource(R.drawable.dot1);
			// Dot ids equal page indexes, which is how onStart and mItemSelected find a page's dot
			// with findViewById.
			ivDian.setId(i);
			ivDian.setPadding(0, 0, 20, 10);
			llMenuDian.addView(ivDian);
		}
	}

	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			RelativeLayout rLayout = (RelativeLayout) view;
			ImageView iv = (ImageView) rLayout.getChildAt(0);
			ScaleAnimation sa = new ScaleAnimation(0, 1.2f, 0, 1.2f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			iv.startAnimation(sa);
			// Kept in a field because the PLAYMORE handler reads the tapped level later.
			rText = (TextView) rLayout.getChildAt(1);
			if(!"".equals(rText.getText())) {
				if (iScene == 0 //切入场景0
						&& (Integer.parseInt(String.valueOf(rText.getText())) == 6)//切入第六关
						&& !hasMore) {//是否已经支付
					new PayDialog(MenuActivity.this, mHandler, PLAYMORE, 122001, 400, 1);
				} else {
					Intent intent = new Intent(MenuActivity.this,
							GameActivity.class);
					intent.putExtra("tag", iScene);
					// The level number within the scene reaches GameActivity as the intent's flags
					// value.
					intent.setFlags(Integer.parseInt(String
							.valueOf(rText.getText())));
					startActivity(intent);
					finish();
				}
			}
		}
	};

	private OnItemSelectedListener mItemSelected = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int iNowScreen) {// 此处值为页数值
			// Moves the highlight from the old page's dot to the new one and updates iCurPosition
			// in the same step.
			if (iCurPosition != iNowScreen) {
				ImageView ivOldDian = (ImageView) findViewById(iCurPosition);
				ivOldDian.setImageResource(R.drawable.dot1);
				ImageView ivNewDian = (ImageView) findViewById(iCurPosition = iNowScreen);
				ivNewDian.setImageResource(R.drawable.dot2);
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAYMORE:
				// Stores MORE=true so later creations of this screen skip the pay dialog, then
				// starts the level held in rText.
				Editor edit = more.edit();
				edit.putBoolean("MORE", true);
				edit.commit();
				
				Intent intent = new Intent(MenuActivity.this,
						GameActivity.class);
				intent.putExtra("tag", iScene);
				intent.setFlags(Integer.parseInt(String
						.valueOf(rText.getText())));
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the scene list and closes this screen, consuming the key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(MenuActivity.this, ScenesActivity.class);
			startActivity(intent);
			finish();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
