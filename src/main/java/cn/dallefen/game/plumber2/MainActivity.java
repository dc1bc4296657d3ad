/*
 * Main menu screen. Its buttons open the scene list, toggle sound stored in the "sound"
 * preferences, open gift, about, help and exit dialogs, and slide a button panel in or out. Every
 * button shares one listener class, and the tag given to each listener picks a switch case. Panel
 * toggles and purchase results both pass through mHandler, so the listener and the handler share
 * the bBtnFlag panel state and the single dialog field. initView runs on every onStart, so views,
 * preferences and animations are reread whenever the screen returns, and onPause slides away a
 * shown panel.
 */
package cn.dallefen.game.plumber2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dallefen.game.plumber2.pay.PayDialog;
import cn.easymobi.checkversion.CheckVersion;

public class MainActivity extends Activity {

	/**
	 *	 -- ***
	 *	 -- *** MENU
	 *	 -- ***
	 */
	private static final int PLAY = 0;
	/**
	 * Each constant is a tag handed to OnButtonClickListenrer; values must stay distinct because
	 * onClick dispatches on them in one switch.
	 */
	private static final int GIFT = 1;
	private static final int SHEZHI = 2;
	private static final int EXIT = 3;
	private static final int MUSIC = 5;
	private static final int ABOUT = 6;
	private static final int HELP = 7;

	/**
	 * Reused by the PLAY case; each click overwrites it with a fresh intent.
	 */
	Intent intent;
	ImageButton playButton;
	private Button btn_Music, giftButton, exitButton;
	private Button btn_About,btn_Help, shezhiButton;	
	/**
	 * Mirror of the "sound" preference: initView loads it and the MUSIC case flips and saves it,
	 * so both must use the same file and key.
	 */
	private boolean bPlaySound = true;

	/**
	 * Single slot for whichever gift, about or help dialog was opened last; close buttons cancel
	 * and null it, and the purchase branch of mHandler cancels it.
	 */
	private Dialog dialog;
	SharedPreferences queryData;

	private Plumber2App app;
	/**
	 * Message that toggles the button panel; the SHEZHI, ABOUT and HELP cases send it.
	 */
	private static final int MSG_GAME_SHEZHI_SHOW = 1004;

	private RelativeLayout layoutBtn;
	/**
	 * Screen density, used to turn the 135-unit slide distance into pixels.
	 */
	private float density;
	//是否显示以下按钮（音乐、帮助、关于）
	private boolean bBtnFlag = true;
	
	/**
	 * translate_on slides the panel up from 135*density pixels below into place, and translate_off
	 * slides it back down; fillAfter keeps each end position after the 500 ms run.
	 */
	private TranslateAnimation translate_on, translate_off;
	
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView or the framework throws, which is
		// why both window calls come ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The application object must be a Plumber2App, otherwise this cast throws
		// ClassCastException.
		app = (Plumber2App) getApplicationContext();
	}

	@Override
	protected void onStart() {
		// Views are looked up and listeners attached on every start, not once, so the sound state,
		// gift visibility and panel flag refresh whenever the menu comes back.
		initView();
		CheckVersion cv = new CheckVersion(this);
		cv.Check();
		super.onStart();
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a density of 2.0 makes the panel slide 270 pixels.
		density = dm.density;

		playButton = (ImageButton) findViewById(R.id.play);
		giftButton = (Button) findViewById(R.id.btn_gift);
		shezhiButton = (Button) findViewById(R.id.btn_Shezhi);

		btn_Music = (Button) findViewById(R.id.btn_Music);
		// Sound counts as on when the preference was never written.
		bPlaySound = getSharedPreferences("sound", 0).getBoolean("sound",true);
		if (bPlaySound) {
			btn_Music.setBackgroundResource(R.drawable.btn_main_music_open_bg);
		} else {
			btn_Music.setBackgroundResource(R.drawable.btn_main_music_close_bg);
		}

		btn_About = (Button) findViewById(R.id.btn_About);
		btn_Help = (Button) findViewById(R.id.btn_Help);
		
		exitButton = (Button) findViewById(R.id.btn_Exit);

		layoutBtn = (RelativeLayout) findViewById(R.id.layoutBtn);

		giftButton.setOnClickListener(new OnButtonClickListenrer(GIFT));

		// The purchase branch of mHandler stores gift=false in this file, so a bought gift stays
		// hidden on later starts; the default true shows the button on first run.
		SharedPreferences gift = getSharedPreferences("pay", 0);
		if (!gift.getBoolean("gift", true))
			giftButton.setVisibility(View.INVISIBLE);
		
		playButton.setOnClickListener(new OnButtonClickListenrer(PLAY));

		shezhiButton.setOnClickListener(new OnButtonClickListenrer(SHEZHI));
		btn_Music.setOnClickListener(new OnButtonClickListenrer(MUSIC));
		btn_About.setOnClickListener(new OnButtonClickListenrer(ABOUT));
		btn_Help.setOnClickListener(new OnButtonClickListenrer(HELP));

		exitButton.setOnClickListener(new OnButtonClickListenrer(EXIT));

		translate_on = new TranslateAnimation(0, 0, 135*density, 0);
		translate_on.setDuration(500);
		translate_on.setFillAfter(true);
		
		translate_off = new TranslateAnimation(0, 0, 0, 135*density);
		translate_off.setDuration(500);
		translate_off.setFillAfter(true);
		
		translate_on.setAnimationListener(mAnimListener);
		translate_off.setAnimationListener(mAnimListener);
		
		// Reset so the next panel toggle runs translate_on.
		bBtnFlag = true;
		
		// A gift the application object reports as received removes the button from the layout and
		// disables it, going further than the preference-based INVISIBLE above.
		if(app.getGifted()){
			giftButton.setBackgroundResource(0);
			giftButton.setEnabled(false);
			giftButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * No-op listener; nothing follows the start, repeat or end of either slide.
	 */
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	
	protected void onPause() {	
		//按钮隐藏动画
		if(bBtnFlag == false){
			layoutBtn.startAnimation(translate_off);
			bBtnFlag = true;
		}
		
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog instead of finishing; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The dialog ignores Back and outside touches, so only its two buttons close it; Yes finishes
	 * the activity and then ends the process with System.exit(1), while No only dismisses.
	 */
	private void exitDialog() {
		Dialog dialog_eixt = new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.dialog_exit)
				.setMessage(R.string.dialog_exit_content)
				.setPositiveButton(R.string.dialog_exit_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
								System.exit(1);
							}
						})
				.setNegativeButton(R.string.dialog_exit_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog_eixt.setCanceledOnTouchOutside(false);
		dialog_eixt.setCancelable(false);
		dialog_eixt.show();
	}

	/**
	 * The tag given to the constructor fixes which switch case in onClick this listener instance
	 * runs.
	 */
	class OnButtonClickListenrer implements OnClickListener {
		int iButtonClass;

		public OnButtonClickListenrer(int iTag) {
			iButtonClass = iTag;
		}

		public void onClick(View v) {
			switch (iButtonClass) {
			case PLAY:
				intent = new Intent(MainActivity.this, ScenesActivity.class);
				startActivity(intent);
				break;

			case GIFT:
				// The dialog is built and shown only while no dialog is showing. ABOUT and HELP
				// use the same field.
				if (dialog == null || !dialog.isShowing()) {
					dialog = new Dialog(MainActivity.this, R.style.MyDialog);
					dialog.setContentView(R.layout.dialog_gift);

					TextView dialog_gift = (TextView) dialog
							.findViewById(R.id.tv_dialog_title);
					dialog_gift.setText("新手礼包");
					TextView dialog_gift2 = (TextView) dialog
							.findViewById(R.id.tv_dialog_title_1);
					dialog_gift2.setText("新手礼包");
					// Only the first title's paint gets a 5-pixel stroke style, so it draws
					// outlined while the second title keeps its default paint.
					Paint paint_gift_dialog_title = dialog_gift.getPaint();
					paint_gift_dialog_title.setStyle(Paint.Style.STROKE);
					paint_gift_dialog_title.setStrokeWidth(5f);

					final TextView gift_dialog_content1 = (TextView) dialog
							.findViewById(R.id.tv_dialog_content);
					gift_dialog_content1.setText(getString(R.string.gift));

					Button btn_close2 = (Button) dialog
							.findViewById(R.id.btn_dialog_close);
					Button btnBuy = (Button) dialog.findViewById(R.id.btn_buy);
					btnBuy.setVisibility(View.VISIBLE);
					btnBuy.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// mHandler and 9999, the value of MSG_BUY_SOMETHING, are passed in;
							// that handler case is what cancels the gift dialog and stores the
							// purchase.
							new PayDialog(MainActivity.this, mHandler,
									9999,
									122002,
									1, 0);
						}
					});
					btn_close2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Cancels only while showing and while the activity is alive; nulling
							// the field lets the next GIFT click build a new dialog.
							if (dialog != null && dialog.isShowing()
									&& !isFinishing()) {
								dialog.cancel();
								dialog = null;
							}
						}
					});
					// The isFinishing check keeps a dialog from being shown on an activity already
					// closing.
					if (dialog != null && !dialog.isShowing() && !isFinishing()) {
						dialog.show();
					}
				}
				break;
			case SHEZHI:
				// Toggles the panel through the handler, the same path that ABOUT and HELP use.
				mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
				break;

			case MUSIC:
				bPlaySound = !bPlaySound;
				Editor spe = getSharedPreferences("sound", 0).edit();
				spe.putBoolean("sound", bPlaySound);
				// commit writes synchronously, so the new value is stored before the background
				// swaps.
				spe.commit();
				if (bPlaySound) {
					btn_Music.setBackgroundResource(R.drawable.btn_main_music_open_bg);
				} else {
					btn_Music.setBackgroundResource(R.drawable.btn_main_music_close_bg);
					
				}
				break;

			case ABOUT:
				// Builds a new dialog on every click, with no isShowing check, and stores it in
				// the shared field.
				dialog = new Dialog(MainActivity.this, R.style.MyDialog);
				dialog.setContentView(R.layout.dialog_about);

				TextView tv_dialog_title = (TextView) dialog
						.findViewById(R.id.tv_dialog_title);
				tv_dialog_title.setText("关于");
				TextView tv_dialog_title_1 = (TextView) dialog
						.findViewById(R.id.tv_dialog_title_1);
				tv_dialog_title_1.setText("关于");
				Paint paint_tv_dialog_title = tv_dialog_title.getPaint();
				paint_tv_dialog_title.setStyle(Paint.Style.STROKE);
				paint_tv_dialog_title.setStrokeWidth(5f);

				final TextView tv_dialog_content = (TextView) dialog
						.findViewById(R.id.tv_dialog_content);
				Resources res = getResources();
				// Joins entries 0 to 6 of aboutContent with newlines, so the array needs at least
				// seven items or this throws ArrayIndexOutOfBoundsException.
				String strContent = res.getStringArray(R.array.aboutContent)[0]+"\n"+res.getStringArray(R.array.aboutContent)[1]+"\n" 
										+ res.getStringArray(R.array.aboutContent)[2]+"\n"+res.getStringArray(R.array.aboutContent)[3]+"\n" 
										+ res.getStringArray(R.array.aboutContent)[4]+"\n"+res.getStringArray(R.array.aboutContent)[5]+"\n" 
										+res.getStringArray(R.array.aboutContent)[6];
				tv_dialog_content.setText(strContent);

				Button btn_close = (Button) dialog
						.findViewById(R.id.btn_dialog_close);
				btn_close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (dialog != null && dialog.isShowing()
								&& !isFinishing()) {
							dialog.cancel();
							dialog = null;
						}
					}
				});
				if (dialog != null && !dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
				// Also toggles the panel: if it was shown, opening About slides it away, and if it
				// was hidden, it slides in.
				mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
				break;
			case HELP:
				dialog = new Dialog(MainActivity.this, R.style.MyDialog);
				// Help reuses the about layout and only swaps the title text and the body string.
				dialog.setContentView(R.layout.dialog_about);

				TextView tv_dialog_title2 = (TextView) dialog
						.findViewById(R.id.tv_dialog_title);
				tv_dialog_title2.setText("帮助");
				TextView tv_dialog_title2_1 = (TextView) dialog
						.findViewById(R.id.tv_dialog_title_1);
				tv_dialog_title2_1.setText("帮助");
				Paint paint_tv_dialog_title1 = tv_dialog_title2.getPaint();
				paint_tv_dialog_title1.setStyle(Paint.Style.STROKE);
				paint_tv_dialog_title1.setStrokeWidth(5f);

				final TextView tv_dialog_content1 = (TextView) dialog
						.findViewById(R.id.tv_dialog_content);
				tv_dialog_content1.setText(getString(R.string.helpContent));

				Button btn_close1 = (Button) dialog
						.findViewById(R.id.btn_dialog_close);
				btn_close1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (dialog != null && dialog.isShowing()
								&& !isFinishing()) {
							dialog.cancel();
							dialog = null;
						}
					}
				});
				if (dialog != null && !dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
				// Same panel toggle as in ABOUT.
				mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
				break;
			case EXIT:
				exitDialog();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * for built-in pay start
	 */

	private final int MSG_BUY_SOMETHING = 9999;

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, the
	 * main thread, and its messages may touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GAME_SHEZHI_SHOW:
				// Example: bBtnFlag true means hidden, so translate_on runs, the panel becomes
				// VISIBLE and the flag turns false; the next message runs translate_off and sets
				// the flag back, and fillAfter leaves the panel off-screen.
				if (bBtnFlag) {
					layoutBtn.startAnimation(translate_on);
					layoutBtn.setVisibility(View.VISIBLE);
					bBtnFlag = false;
				} else {
					layoutBtn.startAnimation(translate_off);
					bBtnFlag = true;
				}
				break;
			case MSG_BUY_SOMETHING:
				// Closes the gift dialog if it is still open, then stores gift=false so initView
				// hides the button on later starts.
				if (dialog != null && dialog.isShowing() && !isFinishing()) {
					dialog.cancel();
				}
				Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_LONG)
						.show();
				SharedPreferences gift = getSharedPreferences("pay",
						MODE_PRIVATE);
				SharedPreferences.Editor editgift = gift.edit();
				editgift.putBoolean("gift", false);
				editgift.commit();
				// Each purchase adds one to the application's pause count.
				app.setPauseTimes(app.getPauseTimes()+1);
				
				giftButton.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	/**
	 * for built-in pay end
	 */

}
