/*
 * Runs one level of a pipe-rotation puzzle on an 8×5 board. The level's comma-separated codes
 * become drawable ids in levelImages, which MyGridViewAdapter shows and the touch listener rotates
 * one cell per tap. After the first layout and after every tap, check runs a depth-first search
 * with the shared stack from each start cell toward iEnd. A fully connected board triggers the
 * success animations and the result dialog. A java.util.Timer ticks every 100 ms on its own
 * thread, draining iScore or iPauseTime, and posts each visible change to mHandler on the main
 * thread, which also takes results from the pause, store and pay dialogs.
 */
package cn.dallefen.game.plumber2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.dallefen.game.plumber2.dialog.StoreDialog;
import cn.dallefen.game.plumber2.pay.PayDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects the "tag" extra as the scene number and, optionally, the level within that scene in the
 * intent flags. onCreate reads the display metrics and the saved purchase flags, and onStart binds
 * the views and builds the first board.
 */
public class GameActivity extends Activity {
	private static final String APP_PACKEGE = "cn.dallefen.game.plumber2";
	// 场景物品的数量
	private static final int SCENE_ITEM_COUNT = 32;
	// 闯关成功
	private static final int SUCCESS = 2;
	// 闯关失败
	private static final int OVER = 1;

	/**
	 * Ticks of 100 ms granted per pause credit: 200 ticks freeze the score for 20 seconds.
	 */
	private static final int TIME_PAUSE = 200;

	/**
	 * Handler message codes and button classes share small numbers (FIRST_CHECK and DIALOG_NEXT
	 * are both 3, MENU and DENG both 8); a value only has meaning in the switch it is sent to,
	 * mHandler or OnButtonClickListenrer.
	 */
	private static final int FIRST_CHECK = 3;
	// 下一个
	public static final int NEXT = 11;
	// 笑星的分数
	private static final int XING_SAN = 6770;
	/**
	 * Star thresholds: a final score of at least XING_ER earns two stars, at least XING_SAN three,
	 * and anything above zero one.
	 */
	private static final int XING_ER = 3330;
	// 暂停的常量
	private static final int PAUSEHELP = 10;
	// 暂停
	private static final int PAUSE = 9;
	// 菜单
	private static final int MENU = 8;
	// 帮助
	private static final int HELP = 6;
	// 消除水
	private static final int REMOVE_PENSHUI = 7;
	// 再玩一次
	private static final int DIALOG_AGAIN = 4;
	// 下一关
	private static final int DIALOG_NEXT = 3;
	// 门
	private static final int DIALOG_DOOR = 6;
	// 地瓜大小
	private static final int MAX_SCORE = 10000;
	// 分的灯
	protected static final int DENG = 8;
	// 吃
	private static final int EAT = 4;
	// 停止吃的动画
	protected static final int ADEAT_STOP = 5;
	/**
	 * Opened in a browser by the door button shown after the last level.
	 */
	private static final String URL = "http://www.games.example";
	// 地图的宽和高
	private static final int WID = 8;
	/**
	 * Cell index i sits in row i / 8 and column i % 8, giving cells 0 to 39; the path code below
	 * works on these indices with literal 8 and 40.
	 */
	private static final int HID = 5;
	// 音效
	private static final int SOUND = 1;
	/**
	 * Keys into soundPoolMap for playSound; SOUND itself is a button class that toggles sound, not
	 * a sample.
	 */
	private static final int SOUND_EAT = 2;
	private static final int SOUND_SUCCESS = 3;
	private static final int SOUND_XING = 4;
	private static final int SOUND_ITEM = 5;
	private static final int SOUND_OVER = 6;
	private static final int SOUND_BUTTON = 7;

	// 当前关卡
	private int iNowLevel = 1;
	// 开始位置
	private List<Integer> iStart;
	// 结束位置
	private int iEnd;
	// 当前场景
	private int iScene;
	// 是否播放声音
	private boolean bPlaySound = true;
	// 应用对象
	private Plumber2App app;
	// 游戏背景
	private MediaPlayer mpBg;
	// SoundPool
	private SoundPool mSoundPool;
	// 声音Map
	private HashMap<Integer, Integer> soundPoolMap;
	// 帮助对象
	private int iHelp = 0;
	/**
	 * Spends a pause credit on tap; while the pause runs, its text shows the seconds left.
	 */
	private Button btnPauseGame;
	// 当前成功对象
	private boolean bIsSuccess;
	// 暂停按钮
	private ImageButton btnPause;
	// 场景Gridview
	private GridView gridview;
	// 游戏过程中的标示帮助
	private ImageView ivHelp;
	// 剩余暂停次数
	private TextView iv_PausetTimes;
	/**
	 * Three bulbs that vanish one by one as the score drops below XING_SAN, then XING_ER, then
	 * reaches zero.
	 */
	private ImageView ivPgx1;
	private ImageView ivPgx2;
	private ImageView ivPgx3;
	/**
	 * Bar whose AnimationDrawable (adEat) runs while time drains; EAT messages slide it left as
	 * the score falls.
	 */
	private ImageView ivEat;
	// 声音按钮
	private ImageButton btnPlaySound;
	// 等级对象按钮
	private Button btnLevel;
	// 门按钮
	ImageButton btnDoor;
	// 中转对象
	private Stack<int[]> stack = new Stack<int[]>();
	// 保存
	private SharedPreferences.Editor saveData;
	// 对象查询
	private SharedPreferences queryData;
	// MyDialog对象
	private MyDialog myDialog;
	// 当前分数值
	private int iScore = MAX_SCORE + 10;
	// 游戏经过的事件(100毫秒)
	private int time = 0;
	// 时间暂停寄存器
	private int iPauseTime = 0;
	// 地瓜的步长
	private float fPgStep;
	// 场景的Gridadapter适配器
	private MyGridViewAdapter myGridViewAdapter;
	// 是否扣分
	private boolean bFocus = true;

	/**
	 * Animation of ivEat; started by EAT messages and stopped by ADEAT_STOP whenever the timer is
	 * cancelled.
	 */
	private AnimationDrawable adEat;
	// 当前场景Map数据对象
	private int[] levelImages = new int[40];
	// 显示像素值
	private DisplayMetrics dm;
	// 更新地瓜的多任务处理
	private MyTimerTask ttUpdateEatTask;
	// 更新地瓜的时间对象
	private Timer tUpdateEat;
	// 游戏界面的根目录
	private RelativeLayout rlGame;
	// 遮罩对象
	private ImageView ivZheZhao;
	// 对象左移动
	private TranslateAnimation taEat;
	// 风扇对象
	private ImageView ivFengshan;
	// Dialog的Padding值
	private int iDialogPaddingLeft;
	/**
	 * Left and right padding given to the home button when the failure dialog hides the next
	 * button.
	 */
	private int iDialogPaddingRight;
	// 是否已开通更多关卡
	public boolean hasMore;
	// 是否计时
	public boolean hasTime;
	// Pause Button Tag value
	private final int TAG_BTN_PAUSE = 200001;
	/**
	 * Codes handled by mHandler; PauseDialog receives mHandler when built, and TAG_BTN_MUSIC is
	 * also sent by the sound button.
	 */
	private final int TAG_BTN_CONTINUE = 200002;
	private final int TAG_BTN_RESTART = 200003;
	private final int TAG_BTN_MUSIC = 10004;

	/**
	 * Built lazily on first use and set back to null by finishDialog, so each later opening makes
	 * a new dialog.
	 */
	private Dialog dialog_pause;
	private Dialog storeDialog;

	/**
	 * Handler code for the pay dialog that unlocks levels past five in a scene.
	 */
	protected static final int PLAYMORE = 120001;
	private static final int PAYCANCLE = 20000;

	/**
	 * Handler code carrying a purchase result in arg2; the handler case lists the values.
	 */
	private static final int MSG_BUY_SOMETHING = 100001;
	private static final int MSG_PAUSE_START = 10005;
	private static final int MSG_PAUSE_STOP = 10006;
	/**
	 * True while a pause, store or pay dialog is up; onResume then cancels the timer it may have
	 * just started and pauses the music.
	 */
	private boolean isDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, and here both the feature and
		// the fullscreen flags are set before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		app = (Plumber2App) getApplicationContext();
		setContentView(R.layout.game);
		rlGame = (RelativeLayout) findViewById(R.id.rlGame);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		iStart = new ArrayList<Integer>();
		dm = getApplicationContext().getResources().getDisplayMetrics();
		// Pixels the bar moves per score point. At density 2 this is 0.0766, so 10000 points span
		// about 766 px, which is 383 dp on any screen.
		fPgStep = (float) (0.0383 * dm.density);
		// density is cast to int before multiplying, so at density 1.5 the left padding is 1 × 40
		// = 40 px, and at density 2 it is 80 px.
		iDialogPaddingLeft = (int) dm.density * 40;
		iDialogPaddingRight = (int) dm.density * 27;
		// Purchase state from the "pay" preferences: MORE unlocks levels past five in a scene, and
		// TIME false removes the countdown and the pause button.
		hasMore = getSharedPreferences("pay", 0).getBoolean("MORE", false);
		hasTime = getSharedPreferences("pay", 0).getBoolean("TIME", true);

	}

	@Override
	protected void onStart() {
		// Runs on every return to the foreground, so views and listeners are bound again and the
		// sound setting is reread.
		bPlaySound = getSharedPreferences("sound", 0).getBoolean("sound", true);
		btnPlaySound = (ImageButton) findViewById(R.id.butPlaySound);
		if (bPlaySound) {
			btnPlaySound.setImageResource(R.drawable.soundon);
		} else {
			btnPlaySound.setImageResource(R.drawable.soundoff);
		}
		btnPlaySound.setOnClickListener(new OnButtonClickListenrer(SOUND));
		gridview = (GridView) findViewById(R.id.gridview);
		ivHelp = (ImageView) findViewById(R.id.ivHelp);
		ivZheZhao = (ImageView) findViewById(R.id.ivZheZhao);
		Bundle bundle = getIntent().getExtras();
		iScene = bundle.getInt("tag");
		// Flags carry the level within the scene, and the absolute level adds 32 per scene. Scene
		// 1 with flags 5 gives level 37, and the label shows 37 − 32 = 5. With flags 0 the level
		// is 1 whatever the scene.
		iNowLevel = getIntent().getFlags() != 0 ? getIntent().getFlags() + iScene
				* SCENE_ITEM_COUNT
				: 1;
		btnLevel = (Button) findViewById(R.id.level);
		btnLevel.setText(Integer.toString(iNowLevel - iScene
				* SCENE_ITEM_COUNT));
		btnLevel.setOnClickListener(new OnButtonClickListenrer(MENU));
		btnPause = (ImageButton) findViewById(R.id.butOption);
		btnPause.setOnClickListener(new OnButtonClickListenrer(PAUSE));

		btnPauseGame = (Button) findViewById(R.id.btnPause);
		btnPauseGame.setOnClickListener(new OnButtonClickListenrer(PAUSEHELP));
		iv_PausetTimes = (TextView) findViewById(R.id.btnPauseTimes);
		// Pause credits come from the application object, not from this activity.
		iv_PausetTimes.setText("" + app.getPauseTimes());
		// 初始化分数的保存空间
		saveData = getSharedPreferences("score", 0).edit();
		// 初始化查询空间
		queryData = getSharedPreferences("score", 0);
		// 初始化场景的地图数据
		// Only on the first start: a return from the background keeps the board being played.
		if (myGridViewAdapter == null) {
			initLevelImages(iNowLevel);
			myGridViewAdapter = new MyGridViewAdapter(this, levelImages);
			gridview.setAdapter(myGridViewAdapter);
			// check reads the cells through gridview.getChildAt, so the first check is delayed to
			// let the GridView lay out its children.
			mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 300);
		}
		gridview.setSelector(new ColorDrawable(0));
		// Rotation happens in ItemTouchListener on ACTION_DOWN; no item click listener is used.
		gridview.setOnTouchListener(new ItemTouchListener());

		// 水滴下面背后
		ivPgx1 = (ImageView) findViewById(R.id.pgx1);
		ivPgx2 = (ImageView) findViewById(R.id.pgx2);
		ivPgx3 = (ImageView) findViewById(R.id.pgx3);
		ivEat = (ImageView) findViewById(R.id.eat);
		ivEat.setImageResource(R.drawable.go);
		// Assumes the go drawable is an animation list; the cast fails otherwise.
		adEat = (AnimationDrawable) ivEat.getDrawable();
		// A new SoundPool on each start, matching the release in onStop.
		initSound();
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Cancelling runs the Timer override, which posts ADEAT_STOP. Setting the field to null
		// makes the later null checks skip cancelling a timer that no longer exists.
		stopBg();
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
			tUpdateEat = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Without the TIME purchase flag no countdown runs: the pause button is disabled and its
		// counter hidden. Otherwise the countdown restarts unless the result dialog is showing.
		if (!hasTime) {
			if (tUpdateEat != null) {
				tUpdateEat.cancel();
			}
			btnPauseGame.setClickable(false);
			iv_PausetTimes.setText("");
			iv_PausetTimes.setVisibility(View.INVISIBLE);

		} else {
			if (myDialog == null || !myDialog.isShowing()) {
				startUpdateEat();
			}
		}
		// startUpdateEat above may already have scheduled a timer, so while a dialog is open it is
		// cancelled again and the music paused.
		if (isDialog) {
			if (tUpdateEat != null) {
				tUpdateEat.cancel();
			}
			stopBg();
		}

		super.onResume();
	}

	@Override
	protected void onStop() {
		stopBg();
		// onStart makes a new pool.
		mSoundPool.release();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myDialog != null) {
			myDialog.dismiss();
		}
		if (mpBg != null) {
			mpBg.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// Back goes to the menu of the same scene rather than the previous screen, and consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(GameActivity.this, MenuActivity.class);
			intent.putExtra("tag", iScene);
			startActivity(intent);
			finish();
			bReturn = true;
		} else {
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}

	public void initSound() {
		// Allows up to 7 streams at once; each sample's id is stored under its SOUND_* key.
		mSoundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_EAT, mSoundPool.load(this, R.raw.eat, 2));
		soundPoolMap.put(SOUND_SUCCESS, mSoundPool.load(this, R.raw.success, 3));
		soundPoolMap.put(SOUND_XING, mSoundPool.load(this, R.raw.xing, 4));
		soundPoolMap.put(SOUND_ITEM, mSoundPool.load(this, R.raw.item, 5));
		soundPoolMap.put(SOUND_OVER, mSoundPool.load(this, R.raw.over, 6));
		soundPoolMap.put(SOUND_BUTTON, mSoundPool.load(this, R.raw.button, 7));
	}

	/**
	 * 播放声音
	 * 
	 * @param sound
	 * @param loop
	 */
	public void playSound(int sound, int loop) {
		// Plays at the music stream's relative volume: with volume 6 of 15, both channels get 0.4.
		// A loop of 0 plays once.
		if (bPlaySound) {
			AudioManager amr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float fCurrent = amr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float fMax = amr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float rate = fCurrent / fMax;
			mSoundPool.play(soundPoolMap.get(sound), rate, rate, 1, loop, 1);
		}
	}

	/**
	 * PLAY BgSound
	 */
	public void playBg() {
		// The player is created once per activity from the raw resource named bg plus the scene
		// number, and it loops; later calls only resume it.
		if (mpBg == null && bPlaySound) {
			AudioManager amr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float fCurrent = amr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float fMax = amr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float rate = fCurrent / fMax;
			if ((int) rate == 0) {
				rate = 1;
			}
			mpBg = MediaPlayer.create(GameActivity.this,
					getResources().getIdentifier("bg" + iScene, "raw", APP_PACKEGE));
			mpBg.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mpBg.setLooping(true);
			mpBg.start();
			mpBg.setVolume(rate, rate);
		} else {
			if (mpBg != null && !mpBg.isPlaying() && bPlaySound)
				mpBg.start();
		}
	}

	/**
	 * Pauses rather than stops, so playBg can resume the same player.
	 */
	public void stopBg() {
		if (mpBg != null && mpBg.isPlaying()) {
			mpBg.pause();
		}
	}

	/**
	 * 根据当前关卡数生成相应的地图数据
	 * 
	 * @param level
	 */
	protected void initLevelImages(int level) {
		// Rebuilds levelImages, iStart and iEnd for the level and resets the scene decorations;
		// callers then make a new adapter and schedule FIRST_CHECK. The mask fades in over one
		// second here and fades out again on success.
		rlGame.setBackgroundResource(getResources().getIdentifier("bg" + iScene
				+ "game", "drawable", APP_PACKEGE));
		AlphaAnimation aanim = new AlphaAnimation(0, 1);
		aanim.setInterpolator(new AccelerateInterpolator());
		aanim.setFillAfter(true);
		aanim.setDuration(1000);
		ivZheZhao.startAnimation(aanim);
		gridview.clearAnimation();
		findViewById(R.id.ivGvBg).setVisibility(View.VISIBLE);
		iStart.clear();
		String name = "level" + level;
		int id = getResources().getIdentifier(name, "string", APP_PACKEGE);
		// The level string holds one code per cell in row order: 0 empty, 1 straight, 2 corner, 3
		// three-way, 4 cross, 5 start, 6 end.
		String[] levelCodes = getString(id).split(",");
		int count = levelCodes.length;
		iHelp = 0;
		ivHelp.setVisibility(View.INVISIBLE);
		// The fixed tutorial board is used for level 1 until a non-zero score under key "1" is
		// saved. Its starts at 3, 17, 21 and 35 are the cells the help hand walks through.
		if (level == 1
				&& (queryData == null || queryData.getInt(String.valueOf(1), 0) == 0)) {
			// 游戏第一关
			levelImages = new int[] { R.drawable.a00, R.drawable.a00,
					R.drawable.a01, R.drawable.a0513, R.drawable.a01,
					R.drawable.a00, R.drawable.a00, R.drawable.a00,
					R.drawable.a00, R.drawable.a01, R.drawable.a01,
					R.drawable.a011, R.drawable.a01, R.drawable.a01,
					R.drawable.a00, R.drawable.a00, R.drawable.a01,
					R.drawable.a0522, R.drawable.a012, R.drawable.a060,
					R.drawable.a012, R.drawable.a0524, R.drawable.a01,
					R.drawable.a00, R.drawable.a00, R.drawable.a01,
					R.drawable.a01, R.drawable.a011, R.drawable.a01,
					R.drawable.a01, R.drawable.a00, R.drawable.a00,
					R.drawable.a00, R.drawable.a00, R.drawable.a01,
					R.drawable.a0511, R.drawable.a01, R.drawable.a00,
					R.drawable.a00, R.drawable.a00, };
			iStart.add(3);
			iStart.add(17);
			iStart.add(21);
			iStart.add(35);
			iEnd = 19;

			// arg1 1 places the hand on the first start cell (3); each tap on the marked cell then
			// moves it on.
			Message msg = mHandler.obtainMessage();
			msg.what = HELP;
			msg.arg1 = 1;
			mHandler.sendMessageDelayed(msg, 200);
		} else {
			// Each cell's orientation is drawn at random, so replaying a level gives the same
			// pieces in a different starting layout.
			for (int i = 0; i < count; i++) {
				double rand = Math.random();
				int iTemp = 0;
				switch (Integer.parseInt(levelCodes[i])) {
				// 空地
				case 0:
					// Empty cells store the resource id directly and skip the naming step after
					// the switch. Their short names yield codes below 10, which the touch handler
					// ignores.
					if (rand < 0.5) {
						iTemp = R.drawable.a00;
					}else{
						iTemp =getResources().getIdentifier(
								"a" + iScene + "1", "drawable", APP_PACKEGE);
					}
					levelImages[i] = iTemp;
					continue;
					// 直线的
				case 1:
					if (rand < 0.5) {
						// Straight: 11 opens up and down, 12 opens left and right.
						iTemp = 11;
					} else {
						iTemp = 12;
					}
					break;
				// 直角的
				case 2:
					// Corner: 21 up-right, 22 down-right, 23 left-down, 24 left-up, each with
					// probability 0.25.
					if (rand < 0.25) {
						iTemp = 21;
					} else if (rand < 0.5) {
						iTemp = 22;
					} else if (rand < 0.75) {
						iTemp = 23;
					} else {
						iTemp = 24;
					}
					break;
				case 3:
					// Three-way: 31 lacks right, 32 lacks down, 33 lacks left, 34 lacks up.
					if (rand < 0.25) {
						iTemp = 31;
					} else if (rand < 0.5) {
						iTemp = 32;
					} else if (rand < 0.75) {
						iTemp = 33;
					} else {
						iTemp = 34;
					}
					break;
				case 4:
					iTemp = 41;
					break;
				case 5:
					// Start piece: 511 to 514 open left, up, right and down. Outside scene 2 the
					// 52x set, with the same openings, is equally likely.
					if (iScene != 2) {
						if (rand < 0.125) {
							iTemp = 511;
						} else if (rand < 0.25) {
							iTemp = 512;
						} else if (rand < 0.375) {
							iTemp = 513;
						} else if (rand < 0.5) {
							iTemp = 514;
						} else if (rand < 0.625) {
							iTemp = 521;
						} else if (rand < 0.75) {
							iTemp = 522;
						} else if (rand < 0.875) {
							iTemp = 523;
						} else {
							iTemp = 524;
						}
					} else {
						if (rand < 0.25) {
							iTemp = 511;
						} else if (rand < 0.5) {
							iTemp = 512;
						} else if (rand < 0.75) {
							iTemp = 513;
						} else {
							iTemp = 514;
						}
					}
					// Every start cell must connect to the end for the level to count as solved.
					iStart.add(i);
					break;
				case 6:
					// End pieces depend on position: corners 0, 7, 32 and 39 get a 62x piece,
					// other border cells a 63x piece, and interior cells 60, which accepts flow
					// from every side. For example, cell 5 on the top row gets a 63x piece and
					// cell 19 gets 60.
					if (iScene != 2) {
						if (i == 0 || i == 7
								|| i == 32
								|| i == 39) {
							if (rand < 0.25) {
								iTemp = 622;
							} else if (rand < 0.5) {
								iTemp = 621;
							} else if (rand < 0.75) {
								iTemp = 623;
							} else {
								iTemp = 624;
							}
						} else if (i > 0
								&& i < 8 || i > 32
								|| i % 8 == 0 || i % 8 == 7) {
							if (rand < 0.25) {
								iTemp = 631;
							} else if (rand < 0.5) {
								iTemp = 632;
							} else if (rand < 0.75) {
								iTemp = 633;
							} else {
								iTemp = 634;
							}
						} else {
							iTemp = 60;
						}
					} else {
						// Scene 2 builds the end from ordinary corner, three-way and cross codes,
						// so it uses the same openings as other pipes.
						if (i == 0 || i == 7
								|| i == 32
								|| i == 39) {
							// 角落的
							if (rand < 0.25) {
								iTemp = 22;
							} else if (rand < 0.5) {
								iTemp = 21;
							} else if (rand < 0.75) {
								iTemp = 23;
							} else {
								iTemp = 24;
							}
						} else if (i > 0
								&& i < 8 || i > 32
								|| i % 8 == 0 || i % 8 == 7) {
							// 含有三条路的
							if (rand < 0.25) {
								iTemp = 31;
							} else if (rand < 0.5) {
								iTemp = 32;
							} else if (rand < 0.75) {
								iTemp = 33;
							} else {
								iTemp = 34;
							}
						} else {
							// 四条路的
							iTemp = 41;
						}
					}
					// 终点地址
					iEnd = i;
					break;
				}
				// Maps the code to the scene's drawable by name; scene 1 with code 22 gives a122.
				// findPath and the touch handler read the code back by dropping the first two
				// characters, which assumes a one-digit scene.
				if (iTemp != 0) {
					levelImages[i] = getResources().getIdentifier(
							"a" + iScene + String.valueOf(iTemp), "drawable",
							APP_PACKEGE);
				}
			}
		}
		// Scene 0 adds three lamps and a fang image only once, at index 0 so they sit behind the
		// other children. Tags 1 to 4 let dengThread find them, and a replay just sets them unlit
		// again.
		if (iScene == 0) {
			if (rlGame.findViewWithTag(1) == null) {
				LayoutParams lp1 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.setMargins((int) (67 * dm.density), (int) (193 * dm.density), 0, 0);
				ImageView iv1 = new ImageView(GameActivity.this);
				iv1.setTag(1);
				iv1.setImageResource(R.drawable.deng2);
				LayoutParams lp2 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins((int) (153 * dm.density), (int) (191 * dm.density), 0, 0);
				ImageView iv2 = new ImageView(GameActivity.this);
				iv2.setTag(2);
				iv2.setImageResource(R.drawable.deng2);
				LayoutParams lp3 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp3.setMargins((int) (240 * dm.density), (int) (190 * dm.density), 0, 0);
				ImageView iv3 = new ImageView(GameActivity.this);
				iv3.setTag(3);
				iv3.setImageResource(R.drawable.deng2);

				LayoutParams lp4 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp4.setMargins((int) (333 * dm.density), (int) (180 * dm.density), 0, 0);
				ImageView iv4 = new ImageView(GameActivity.this);
				iv4.setTag(4);
				iv4.setImageResource(R.drawable.fang2);
				rlGame.addView(iv1, 0, lp1);
				rlGame.addView(iv2, 0, lp2);
				rlGame.addView(iv3, 0, lp3);
				rlGame.addView(iv4, 0, lp4);
			} else {
				((ImageView) rlGame.findViewWithTag(1))
						.setImageResource(R.drawable.deng2);
				((ImageView) rlGame.findViewWithTag(2))
						.setImageResource(R.drawable.deng2);
				((ImageView) rlGame.findViewWithTag(3))
						.setImageResource(R.drawable.deng2);
				((ImageView) rlGame.findViewWithTag(4))
						.setImageResource(R.drawable.fang2);
			}
		} else if (iScene == 2) {
			LayoutParams layoutParams1 = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams1.setMargins((int) (dm.widthPixels - 400 * dm.density)
					/ 2 + (int) ((iEnd % 8) * 50 * dm.density), (int) (20
					* dm.density + (iEnd / 8) * 50 * dm.density), 0, 0);
			ivFengshan = (ImageView) findViewById(R.id.ivFengshan);
			// The fan sits over the end cell. The board is 400 dp wide, centred and 20 dp from the
			// top, with 50 dp cells. For iEnd 19 (row 2, column 3) the top margin is 120 dp and
			// the right margin is half the spare width plus 200 dp.
			layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams1.setMargins(0, (int) (20 * dm.density + (iEnd / 8)
					* 50 * dm.density), (int) (dm.widthPixels - 400 * dm.density)
					/ 2 + (int) ((7 - iEnd % 8) * 50 * dm.density), 0);
			ivFengshan.setLayoutParams(layoutParams1);
			ivFengshan.setVisibility(View.VISIBLE);
			// One turn every 2 seconds while playing; check restarts it at 800 ms per turn on
			// success.
			RotateAnimation ra = new RotateAnimation(0, 360,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(2000);
			ra.setInterpolator(new LinearInterpolator());
			ra.setRepeatCount(RotateAnimation.INFINITE);
			ivFengshan.startAnimation(ra);
		}
	}

	/**
	 * 开始计时，并且显示灯泡
	 */
	public void startUpdateEat() {
		// Each call builds a new Timer, resumes the music and shows the bulbs for the current
		// score.
		playBg();
		// Every cancel posts ADEAT_STOP first, so each path that stops the countdown also stops
		// the bar animation on the main thread.
		tUpdateEat = new Timer() {
			@Override
			public void cancel() {
				mHandler.sendEmptyMessage(ADEAT_STOP);
				super.cancel();
			}
		};
		ttUpdateEatTask = new MyTimerTask();
		// Ticks every 100 ms on the Timer's own thread; the first run waits time milliseconds.
		tUpdateEat.schedule(ttUpdateEatTask, time, 100);
		// 显示灯（相当于显示灯泡）
		if (iScore > 0) {
			// ivPgx1 shows while any score is left; ivPgx2 and ivPgx3 show while it is at least
			// XING_SAN.
			ivPgx1.setVisibility(View.VISIBLE);
		}
		if (iScore >= XING_SAN) {
			ivPgx2.setVisibility(View.VISIBLE);
		}
		if (iScore >= XING_SAN) {
			ivPgx3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the best score per level, keyed by the level number, and a stored 0 is always
	 * replaced. Any write also marks the score for submission through the application object.
	 */
	public void saveScore() {
		int iOldScore = queryData.getInt(String.valueOf(iNowLevel), 0);
		if (iScore > iOldScore || iOldScore == 0) {
			saveData.putInt(String.valueOf(iNowLevel), iScore);
			saveData.commit();
			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}
	}

	/**
	 * Searches from each start cell for a path to iEnd, animating connected starts and resetting
	 * the others. When every start connects, the board is locked and the win sequence begins. With
	 * an empty iStart, the count 0 equals the size 0, so the level counts as won at once.
	 */
	public void check() {
		int iCount = 0;
		int iL = iStart.size();
		for (int i = 0; i < iL; i++) {
			int position = iStart.get(i);
			ImageView iv = (ImageView) gridview.getChildAt(position);
			AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
			// The stack holds the current route as {direction, cell} pairs, and the start's
			// direction is 0. findPath pops the step of each dead end, so on success the stack
			// holds the whole route.
			stack.clear();
			int[] step = new int[2];
			step[1] = position;
			stack.addElement(step);
			// Animations already running are left alone, so a tap that keeps a start connected
			// does not restart it.
			if (findPath(position)) {
				iCount++;
				if (!ad.isRunning()) {
					ad.start();
					// Scene 2 shows a one-off spray at a newly connected start. It is placed on
					// the same 50 dp cell grid as the fan and removed by REMOVE_PENSHUI after 700
					// ms.
					if (iScene == 2) {
						LayoutParams layoutParams1 = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layoutParams1.setMargins(
								(int) (dm.widthPixels - 400 * dm.density) / 2
										+ (int) ((position % 8) * 50 * dm.density),
								(int) (20 * dm.density + (position / 8) * 50
										* dm.density), 0, 0);
						ImageView ivPenshui = new ImageView(GameActivity.this);
						ivPenshui.setImageResource(R.drawable.penshui);
						ivPenshui.setLayoutParams(layoutParams1);
						rlGame.addView(ivPenshui);
						AnimationDrawable adPensui = (AnimationDrawable) ivPenshui
								.getDrawable();
						adPensui.start();
						Message msg = mHandler.obtainMessage();
						msg.obj = ivPenshui;
						msg.what = REMOVE_PENSHUI;
						mHandler.sendMessageDelayed(msg, 700);
					}
				}
			} else {
				// A disconnected start returns to its first frame.
				if (ad.isRunning()) {
					ad.selectDrawable(0);
					ad.stop();
				}
			}
		}
		if (iCount == iL) {
			gridview.setEnabled(false);
			findViewById(R.id.ivGvBg).setVisibility(View.GONE);
			// 播放闯关成功的音效
			playSound(SOUND_SUCCESS, 0);
			stopBg();
			// Stopping the timer freezes iScore at the value that is later saved and shown in the
			// result dialog.
			if (tUpdateEat != null) {
				tUpdateEat.cancel();
			}
			// 设置结束图片的特效
			if (iScene == 0) {
				ImageView iv = (ImageView) gridview.getChildAt(iEnd);
				AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
				ad.start();
			}
			// Both fades take one second. The mask fade's listener decides what follows, while the
			// grid fade runs only in scene 0.
			AlphaAnimation aanim = new AlphaAnimation(1, 0);
			aanim.setDuration(1000);
			aanim.setInterpolator(new AccelerateInterpolator());
			aanim.setFillAfter(true);
			AlphaAnimation aanim2 = new AlphaAnimation(1, 0);
			aanim2.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Scene 0 lights the lamps one by one and then shows the result. Other scenes
					// wait a second, and scene 2 first spins the fan faster.
					if (iScene == 0) {
						mHandler.post(dengThread);
					} else {
						if (iScene == 2) {
							RotateAnimation ra = new RotateAnimation(0, 360,
									RotateAnimation.RELATIVE_TO_SELF, 0.5f,
									RotateAnimation.RELATIVE_TO_SELF, 0.5f);
							ra.setDuration(800);
							ra.setInterpolator(new LinearInterpolator());
							ra.setRepeatCount(RotateAnimation.INFINITE);
							ivFengshan.startAnimation(ra);
						}
						mHandler.sendEmptyMessageDelayed(SUCCESS, 1000);
					}
				}
			});
			aanim2.setInterpolator(new AccelerateInterpolator());
			aanim2.setFillAfter(true);
			aanim2.setDuration(1000);
			if (iScene == 0) {
				gridview.startAnimation(aanim);
			}
			ivZheZhao.startAnimation(aanim2);
		}
	}

	/**
	 * 查找线路
	 * 
	 * @param origin
	 * @return
	 */
	public boolean findPath(int origin) {
		// Reads the code from the drawable's entry name, so a0513 gives 513. directions lists the
		// cell offsets the piece opens toward: −8 up, 8 down, −1 left, 1 right.
		String name = getResources().getResourceName(levelImages[origin]).split(
				"/")[1];
		int num = Integer.valueOf(name.substring(2));
		int[] directions = null;
		switch (num) {
		case 11:
			directions = new int[] { -8, 8 };
			break;
		case 12:
			directions = new int[] { -1, 1 };
			break;
		case 21:
			directions = new int[] { -8, 1 };
			break;
		case 22:
			directions = new int[] { 8, 1 };
			break;
		case 23:
			directions = new int[] { -1, 8 };
			break;
		case 24:
			directions = new int[] { -1, -8 };
			break;
		case 31:
			directions = new int[] { -1, -8, 8 };
			break;
		case 32:
			directions = new int[] { -1, -8, 1 };
			break;
		case 33:
			directions = new int[] { 1, -8, 8 };
			break;
		case 34:
			directions = new int[] { -1, 1, 8 };
			break;
		case 41:
			directions = new int[] { -1, -8, 8, 1 };
			break;
		case 511:
			directions = new int[] { -1 };
			break;
		case 512:
			directions = new int[] { -8 };
			break;
		case 513:
			directions = new int[] { 1 };
			break;
		case 514:
			directions = new int[] { 8 };
			break;
		case 521:
			directions = new int[] { -1 };
			break;
		case 522:
			directions = new int[] { -8 };
			break;
		case 523:
			directions = new int[] { 1 };
			break;
		case 524:
			directions = new int[] { 8 };
			break;
		}
		// Tries each opening in order and stops at the first that leads to iEnd.
		for (int direct : directions) {
			if (canMoveTo(origin, direct))
				return true;
		}
		// Removes this cell's step, pushed by check or by canMoveTo, so when backtracking the
		// stack again ends at the previous cell.
		stack.pop();
		return false;
	}

	/**
	 * Steps from origin to origin + direct if the neighbour accepts flow from that side. Reaching
	 * iEnd finishes; otherwise the search recurses from the neighbour.
	 */
	private boolean canMoveTo(int origin, int direct) {
		int next = origin + direct;
		if (!canMoveTo2(origin, direct))
			return false;
		// The end step is pushed and the search stops there without exploring the end piece's own
		// openings.
		if (next == iEnd) {
			int[] step = new int[2];
			step[0] = direct;
			step[1] = next;
			stack.addElement(step);
			return true;
		}
		// Cells already on the current route are skipped, which stops the search from circling.
		// Cells left by backtracking can be reached again by another route.
		if (inStack(next))
			return false;
		int[] step = new int[2];
		step[0] = direct;
		step[1] = next;
		stack.addElement(step);
		if (findPath(next))
			return true;
		return false;
	}

	/**
	 * Decides whether the neighbour in direction direct has an opening facing back toward origin.
	 */
	private boolean canMoveTo2(int origin, int direct) {
		// The index range catches up and down moves off the board, so 8 and −8 need no column
		// check.
		if (origin + direct < 0 || origin + direct >= 40)
			return false;
		int[] allowedCodes = null;
		switch (direct) {
		case 1:
			// Without this test a right move from column 7 would wrap into column 0 of the next
			// row, for example from cell 15 to cell 16.
			if (origin % 8 == 7)
				return false;
			// Codes with a left opening, since the neighbour must accept flow from the left. Start
			// codes appear in no list, so no route passes through another start.
			allowedCodes = new int[] { 12, 24, 23, 32, 31, 34, 60, 624, 623,
					632, 631, 634, 41 };
			break;
		case -1:
			if (origin % 8 == 0)
				return false;
			// Codes with a right opening.
			allowedCodes = new int[] { 12, 21, 22, 32, 33, 34, 60, 621, 622,
					632, 633, 634, 41 };
			break;
		case -8:
			// Codes with a down opening, entered from below.
			allowedCodes = new int[] { 11, 23, 22, 31, 33, 34, 60, 623, 622,
					631, 633, 634, 41 };
			break;
		case 8:
			// Codes with an up opening, entered from above.
			allowedCodes = new int[] { 11, 21, 24, 32, 33, 31, 60, 621, 624,
					632, 633, 631, 41 };
			break;
		}
		// binarySearch needs a sorted array, and the literals are not in order.
		Arrays.sort(allowedCodes);
		String code = getResources().getResourceName(
				levelImages[origin + direct]).split("/")[1].substring(2);
		return Arrays.binarySearch(allowedCodes, Integer.valueOf(code)) >= 0;
	}

	/**
	 * Scans the route from the newest step, comparing only the cell in slot 1.
	 */
	private boolean inStack(int posi) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			int temp[] = stack.elementAt(i);
			if (posi == temp[1])
				return true;
		}
		return false;
	}

	/**
	 * 主线程的handler消息机制
	 */
	Handler mHandler = new Handler() {
		// Created on the main thread, so UI changes requested by the timer thread, the dialogs and
		// the runnables all happen here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Lights item arg1 (tags 1 to 3 are lamps, 4 the fang image) and schedules the next
			// dengThread run in 300 ms.
			case DENG:
				if (msg.arg1 < 4) {
					((ImageView) rlGame.findViewWithTag(msg.arg1))
							.setImageResource(R.drawable.deng1);
				} else {
					((ImageView) rlGame.findViewWithTag(msg.arg1))
							.setImageResource(R.drawable.fang1);
				}
				mHandler.postDelayed(dengThread, 300);
				break;
			// 胜利
			case SUCCESS:
				// Saves the score before the dialog reads bIsSuccess to pick its layout.
				saveScore();
				bIsSuccess = true;
				myDialog = new MyDialog(GameActivity.this,
						R.style.dialog);
				myDialog.show();
				break;
			// 失败
			case OVER:
				// Reached from the timer when the score goes below zero; the board stops taking
				// taps.
				bIsSuccess = false;
				gridview.setEnabled(false);
				myDialog = new MyDialog(GameActivity.this,
						R.style.dialog);
				playSound(SOUND_OVER, 0);
				stopBg();
				myDialog.show();

				break;
			// 首次检查线路
			case FIRST_CHECK:
				// Scene 1 animates its end cell from the start of the level.
				if (iScene == 1) {
					ImageView iv = (ImageView) gridview.getChildAt(iEnd);
					AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
					ad.start();
				}
				check();
				break;

			case ADEAT_STOP:
				adEat.stop();
				break;
			case REMOVE_PENSHUI:
				ImageView iv = (ImageView) msg.obj;
				rlGame.removeView(iv);
				break;
			case EAT:
				// arg1 equals MAX_SCORE only on the first tick that takes points, since the score
				// starts 10 above it. The second test restarts the bar after a stop.
				if (msg.arg1 == MAX_SCORE) {
					adEat.start();
				}
				if (!adEat.isRunning()) {
					adEat.start();
				}
				// 设置血点
				if (msg.arg1 == XING_SAN - 10) {
					// 播放获得水滴的音效
					playSound(SOUND_EAT, 0);
					// The score falls in steps of 10 from 10000, so it equals 6760 exactly once,
					// on the first tick below XING_SAN; likewise 3320 is the first value below
					// XING_ER.
					ivPgx3.setVisibility(View.INVISIBLE);
				}
				if (msg.arg1 == XING_ER - 10) {
					// 播放获得水滴的音效
					playSound(SOUND_EAT, 0);
					ivPgx2.setVisibility(View.INVISIBLE);
				}
				if (msg.arg1 == 0) {
					ivPgx1.setVisibility(View.INVISIBLE);
				}
				// Jumps the bar to its new offset with a zero-length animation that is kept after
				// it ends. At density 2 with a score of 5000, the bar sits 0.0766 × 5000 = 383 px
				// to the left.
				taEat = new TranslateAnimation(-fPgStep
						* (MAX_SCORE - msg.arg1), -fPgStep
						* (MAX_SCORE - msg.arg1) - fPgStep, 0, 0);
				taEat.setDuration(0);
				taEat.setFillAfter(true);
				ivEat.startAnimation(taEat);
				break;
			// Tutorial hand: arg1 is the cell just tapped (or 1 to begin). The case places the
			// hand on the next start cell and sets iHelp to it, in the order 3, 17, 21, 35.
			case HELP:
				int iTag = msg.arg1;
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				switch (iTag) {
				case 3:
					layoutParams.setMargins(
							(int) ((dm.widthPixels - 400 * dm.density / 1.5f) / 2 - 25 * dm.density),
							(int) (108 * dm.density), 0, 0);
					iHelp = 17;
					break;
				case 17:
					layoutParams.setMargins(
							(int) ((dm.widthPixels - 400 * dm.density / 1.5f) / 2 + 175 * dm.density),
							(int) (113 * dm.density), 0, 0);
					iHelp = 21;
					break;
				case 21:
					layoutParams.setMargins(
							(int) ((dm.widthPixels - 400 * dm.density / 1.5f) / 2 + 75 * dm.density),
							(int) (212 * dm.density), 0, 0);
					iHelp = 35;
					break;
				// After the last start cell the hand is hidden, and iHelp 0 lifts the tap
				// restriction.
				case 35:
					ivHelp.setVisibility(View.GONE);
					iHelp = 0;
					return;
				case 1:
					layoutParams.setMargins(
							(int) ((dm.widthPixels - 400 * dm.density / 1.5f) / 2 + 75 * dm.density),
							(int) (12 * dm.density), 0, 0);
					iHelp = 3;
					break;
				}
				ivHelp.setLayoutParams(layoutParams);
				ivHelp.setVisibility(View.VISIBLE);
				AnimationDrawable adHelp = (AnimationDrawable) ivHelp
						.getDrawable();
				adHelp.start();
				break;
			case MSG_BUY_SOMETHING:
				isDialog = false;
				// arg2 from the store or pay dialog selects the result. 1 reopens the level; 3–9
				// set the pause count to 2, 5, 12, 25, 40, 55 or 70. 10 removes the timer for good:
				// hasTime and the saved TIME become false.
				if (msg.arg2 == 1) {
					finishDialog();
					startUpdateEat();
					SharedPreferences sp = getSharedPreferences("pay", 0);
					SharedPreferences.Editor timeEditor = sp.edit();
					timeEditor.putBoolean("MORE", true);
					timeEditor.commit();

					// Relaunches this activity with iNowLevel in the intent flags and the scene in
					// the tag extra, then finishes this one.
					Intent intent = new Intent(GameActivity.this, GameActivity.class);
					intent.putExtra("tag", iScene);
					intent.setFlags(iNowLevel);
					startActivity(intent);
					GameActivity.this.finish();
				} else if (msg.arg2 == 3) {
					app.setPauseTimes(2);
					startUpdateEat();
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 4) {
					startUpdateEat();
					app.setPauseTimes(5);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 5) {
					startUpdateEat();
					app.setPauseTimes(12);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 6) {
					startUpdateEat();
					app.setPauseTimes(25);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 7) {
					startUpdateEat();
					app.setPauseTimes(40);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 8) {
					startUpdateEat();
					app.setPauseTimes(55);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 9) {
					startUpdateEat();
					app.setPauseTimes(70);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else if (msg.arg2 == 10) {
					if (tUpdateEat != null) {
						tUpdateEat.cancel();
					}
					hasTime = false;
					iv_PausetTimes.setText("");
					btnPauseGame.setText("");
					btnPauseGame.setClickable(false);
					iv_PausetTimes.setVisibility(View.INVISIBLE);
					SharedPreferences sp = getSharedPreferences("pay", 0);
					SharedPreferences.Editor timeEditor = sp.edit();
					timeEditor.putBoolean("TIME", false);
					timeEditor.putBoolean("gift", false);
					timeEditor.commit();
				}
				// Closes the pause or store dialog for every purchase result.
				finishDialog();
				break;
			case MSG_PAUSE_START:
				// Shows the whole seconds left, rounded up: 199 ticks shows 20, and 5 ticks shows
				// 1.
				btnPauseGame.setText("" + (iPauseTime / 10 + 1));
				btnPauseGame.setBackgroundResource(R.drawable.plu_addtime2);
				break;
			case MSG_PAUSE_STOP:
				btnPauseGame.setText("");
				btnPauseGame.setBackgroundResource(R.drawable.btn_game_pause);
				break;
			// Flips and saves the sound setting, then resumes or pauses the music to match.
			case TAG_BTN_MUSIC:
				bPlaySound = !bPlaySound;
				SharedPreferences.Editor spe = getSharedPreferences("sound", 0).edit();
				spe.putBoolean("sound", bPlaySound);
				spe.commit();
				if (bPlaySound) {
					btnPlaySound.setImageResource(R.drawable.soundon);
					playBg();
				} else {
					btnPlaySound.setImageResource(R.drawable.soundoff);
					stopBg();
				}
				break;
			case TAG_BTN_PAUSE:
				// Stops the countdown and music before showing the pause dialog. The dialog
				// receives mHandler so it can post back here.
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				stopBg();
				if (dialog_pause == null) {
					dialog_pause = new PauseDialog(GameActivity.this,
							R.style.MyDialog, mHandler);
				}
				if (dialog_pause != null && !dialog_pause.isShowing()
						&& !isFinishing()) {
					// 弹出暂停窗口
					dialog_pause.show();
				}
				break;
			case TAG_BTN_CONTINUE:
				// Resumes the countdown from the current score.
				isDialog = false;
				startUpdateEat();
				finishDialog();
				break;
			case TAG_BTN_RESTART:
				// Restarts the level: time, score and pause time are reset, the board is rebuilt
				// with fresh random rotations, and the countdown restarts.
				isDialog = false;

				time = 0;
				finishDialog();
				if (tUpdateEat != null) {
					tUpdateEat.cancel();

				}
				iScore = MAX_SCORE + 10;
				initLevelImages(iNowLevel);
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
						levelImages);
				gridview.setAdapter(myGridViewAdapter);
				gridview.setEnabled(true);
				mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
				iPauseTime = 0;
				btnPauseGame.setText("");
				startUpdateEat();
				break;
			case NEXT:
				// Clears the pause label and any remaining pause time before a new level.
				btnPauseGame.setText("");
				iPauseTime = 0;
				break;
			case PAYCANCLE:
				// arg2 1 leaves for the scene's menu; any other value only clears the pause state.
				if (msg.arg2 == 1) {
					if (tUpdateEat != null) {
						tUpdateEat.cancel();
					}
					Intent intent = new Intent(GameActivity.this,
							MenuActivity.class);
					intent.putExtra("tag", iScene);
					startActivity(intent);
					GameActivity.this.finish();
				} else {
					btnPauseGame.setText("");
					iPauseTime = 0;
				}
				break;
			case PLAYMORE:
				// Records the unlock, then advances to the next level in the same way as the next
				// button.
				isDialog = false;
				SharedPreferences more = getSharedPreferences("pay", 0);
				SharedPreferences.Editor moreEditor = more.edit();
				moreEditor.putBoolean("MORE", true);
				moreEditor.commit();
				mHandler.sendEmptyMessage(NEXT);
				iScore = MAX_SCORE + 10;
				iNowLevel++;
				btnLevel.setText(Integer.toString(iNowLevel
						- iScene * SCENE_ITEM_COUNT));
				initLevelImages(iNowLevel);
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
						levelImages);
				gridview.setAdapter(myGridViewAdapter);
				gridview.setEnabled(true);
				mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
				SharedPreferences sp = getSharedPreferences("pay",
						0);
				hasTime = sp.getBoolean("TIME", true);
				if (hasTime) {
					startUpdateEat();
				}
				break;

			}
		};

	};

	/**
	 * Next lamp index for dengThread, from 1 to 4; reset to 1 after the sequence.
	 */
	int iTemp = 1;
	/**
	 * 依次点亮灯，全部点亮后显示成功对话框
	 */
	Runnable dengThread = new Runnable() {
		@Override
		public void run() {
			// Each run posts DENG for the current lamp, and the handler lights it and posts this
			// runnable again after 300 ms. On the fifth run iTemp goes back to 1 and the result
			// follows 500 ms later, about 1.7 s after the first lamp.
			Message msg = mHandler.obtainMessage();
			msg.arg1 = iTemp;
			msg.what = DENG;
			if (iTemp > 4) {
				iTemp = 1;
				mHandler.removeCallbacks(dengThread);
				// 显示成功对话框
				mHandler.sendEmptyMessageDelayed(SUCCESS, 500);
			} else {
				msg.sendToTarget();
				iTemp++;
			}
		}
	};

	/**
	 * 对话框(信息摘要)
	 */
	class MyDialog extends Dialog {

		/**
		 * Dialog-local message codes, used only with dialogHandler.
		 */
		private static final int DOOR = 2;
		private static final int XING = 1;
		ImageButton btnHome;
		ImageButton btnNext;
		ImageButton btnAgain;
		TextView tvTile;
		TextView tvScore;
		ImageView ivXing;
		ImageView ivXing1;
		ImageView ivXing2;
		ImageView ivXing3;
		ImageView ivEnd1;
		ImageView ivEnd3;
		MediaPlayer xingPlayer;
		int iXing = 0;
		/**
		 * XING lights star arg1, plays its sound and posts dialogThread again after 700 ms; DOOR
		 * starts the door animation.
		 */
		Handler dialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case XING:
					switch (msg.arg1) {
					case 1:
						ivXing1.setImageResource(R.drawable.xing);
						break;
					case 2:
						ivXing2.setImageResource(R.drawable.xing);
						break;
					case 3:
						ivXing3.setImageResource(R.drawable.xing);
						break;
					}
					playSound(SOUND_XING, 0);
					dialogHandler.postDelayed(dialogThread, 700);
					break;
				case DOOR:
					AnimationDrawable animationDrawable = (AnimationDrawable) btnDoor
							.getDrawable();
					animationDrawable.start();
					break;
				}
			}
		};
		/**
		 * Next star to light; dialogThread stops once this passes iXing.
		 */
		int iDialogTemp = 1;
		/**
		 * 星星处理
		 */
		Runnable dialogThread = new Runnable() {
			@Override
			public void run() {
				Message msg = dialogHandler.obtainMessage();
				msg.arg1 = iDialogTemp;
				msg.what = XING;
				// With iXing 0, as when the score is exactly 0, no star is lit.
				if (iDialogTemp > iXing) {
					dialogHandler.removeCallbacks(dialogThread);
				} else {
					msg.sendToTarget();
					iDialogTemp++;
				}
			}
		};


		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Releases the star player created in onCreate.
		 */
		@Override
		protected void onStop() {
			xingPlayer.release();
			super.onStop();
		}

		/**
		 * Builds the result dialog from the activity's state: bIsSuccess picks success or failure,
		 * iScore sets the stars, and whether the next level string exists sets the buttons.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mydialog);
			if (bIsSuccess) {
				findViewById(R.id.llDialog)
						.setBackgroundResource(R.drawable.bgdialogsuccess);
			} else {
				findViewById(R.id.llDialog).setBackgroundResource(
						R.drawable.bgdialogover);
			}
			xingPlayer = MediaPlayer.create(GameActivity.this,
					R.raw.xing);
			xingPlayer.setLooping(false);
			btnHome = (ImageButton) findViewById(R.id.home);
			btnNext = (ImageButton) findViewById(R.id.next);
			btnAgain = (ImageButton) findViewById(R.id.again);
			btnDoor = (ImageButton) findViewById(R.id.door);
			btnDoor.setImageResource(R.drawable.door);
			tvTile = (TextView) findViewById(R.id.title);
			tvScore = (TextView) findViewById(R.id.tvScore);
			ivXing = (ImageView) findViewById(R.id.ivXing);
			ivXing1 = (ImageView) findViewById(R.id.ivXing1);
			ivXing2 = (ImageView) findViewById(R.id.ivXing2);
			ivXing3 = (ImageView) findViewById(R.id.ivXing3);
			ivEnd1 = (ImageView) findViewById(R.id.end1);
			ivEnd3 = (ImageView) findViewById(R.id.end3);
			btnHome.setOnClickListener(new OnButtonClickListenrer(MENU));
			btnAgain.setOnClickListener(new OnButtonClickListenrer(
					DIALOG_AGAIN));
			btnNext.setOnClickListener(new OnButtonClickListenrer(DIALOG_NEXT));
			btnDoor.setOnClickListener(new OnButtonClickListenrer(DIALOG_DOOR));
			// getIdentifier returns 0 when no string named level plus the next number exists,
			// which marks the last level.
			int iRid = getResources().getIdentifier(
					"level" + (iNowLevel + 1), "string", APP_PACKEGE);
			if (bIsSuccess) {
				// After the last level only the door and end images remain, and the board adapter
				// is cleared.
				if (iRid == 0) {
					tvTile.setVisibility(View.GONE);
					btnHome.setVisibility(View.GONE);
					btnAgain.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					gridview.setAdapter(null);
					btnDoor.setVisibility(View.VISIBLE);
					ivEnd1.setVisibility(View.VISIBLE);
					ivEnd3.setVisibility(View.VISIBLE);
				}
				ivXing.setImageResource(R.drawable.xingbg);
				// For example, a score of 7000 gives 3 stars, 5000 gives 2, and 100 gives 1.
				if (iScore > 0 && iScore < XING_ER) {
					iXing = 1;
				} else if (iScore >= XING_ER && iScore < XING_SAN) {
					iXing = 2;
				} else if (iScore >= XING_SAN) {
					iXing = 3;
				}
				dialogHandler.postDelayed(dialogThread, 300);
				String sScore = getResources().getString(R.string.score) + ": "
						+ iScore;
				tvScore.setText(sScore);
				tvTile.setText(R.string.success);
			} else {
				btnHome.setPadding(iDialogPaddingLeft, 0,
						iDialogPaddingRight, 0);
				tvTile.setText(R.string.over);
				tvScore.setVisibility(View.GONE);
				ivXing.setVisibility(View.GONE);
				ivXing1.setVisibility(View.GONE);
				ivXing2.setVisibility(View.GONE);
				ivXing3.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			}
			// Starts the door animation through dialogHandler 10 ms later.
			Message msg = dialogHandler.obtainMessage();
			msg.what = DOOR;
			dialogHandler.sendMessageDelayed(msg, 10);
		}
	}

	/**
	 * Button点击事件
	 */
	class OnButtonClickListenrer implements OnClickListener {
		/**
		 * Which button this listener serves; one class handles every button in the activity and
		 * the result dialog.
		 */
		int iButtonClass;

		public OnButtonClickListenrer(int iButtonClass) {
			this.iButtonClass = iButtonClass;
		}

		@Override
		public void onClick(View v) {
			// 播放按键音效
			playSound(SOUND_BUTTON, 0);
			switch (iButtonClass) {
			// Advances to the next level unless the scene is finished or the level needs
			// unlocking.
			case DIALOG_NEXT:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				// Levels 32, 64 and so on end a scene, so the player goes back to scene selection.
				if (iNowLevel % SCENE_ITEM_COUNT == 0) {
					Intent intent = new Intent(GameActivity.this,
							ScenesActivity.class);
					startActivity(intent);
					GameActivity.this.finish();
				} else if (iNowLevel - iScene * SCENE_ITEM_COUNT == 5
						&& !hasMore) {
					// In-scene level 5 is the last free one: without MORE the pay dialog opens,
					// and PLAYMORE continues the advance after payment. For example, scene 1,
					// level 37 gives 37 − 32 = 5.
					isDialog = true;
					new PayDialog(GameActivity.this, mHandler, PLAYMORE,
							122001, 400, 1);
				} else {
					// Same sequence as PLAYMORE: reset the score, move the level, rebuild the
					// board, check it after 100 ms, and restart the timer only if TIME is still
					// set.
					mHandler.sendEmptyMessage(NEXT);
					iScore = MAX_SCORE + 10;
					iNowLevel++;
					btnLevel.setText(Integer.toString(iNowLevel
							- iScene * SCENE_ITEM_COUNT));
					initLevelImages(iNowLevel);
					myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
							levelImages);
					gridview.setAdapter(myGridViewAdapter);
					gridview.setEnabled(true);
					mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
					SharedPreferences sp = GameActivity.this
							.getSharedPreferences("pay", 0);
					hasTime = sp.getBoolean("TIME", true);
					if (hasTime) {
						startUpdateEat();
					}
				}
				myDialog.dismiss();
				break;
			case DIALOG_AGAIN:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				// 重新玩本关
				iScore = MAX_SCORE + 10;
				// Rebuilds the same level with new random rotations; the timer restarts according
				// to the hasTime value held in memory.
				initLevelImages(iNowLevel);
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
						levelImages);
				gridview.setAdapter(myGridViewAdapter);
				gridview.setEnabled(true);
				mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
				if (hasTime) {
					startUpdateEat();
				}
				myDialog.dismiss();
				break;
			case SOUND:
				mHandler.sendEmptyMessage(TAG_BTN_MUSIC);
				break;
			case DIALOG_DOOR:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				// Grows the door from nothing to 1.4 times its size around its centre; no duration
				// is set.
				ScaleAnimation sa = new ScaleAnimation(0f, 1.4f, 0f, 1.4f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				btnDoor.startAnimation(sa);
				Uri uri = Uri.parse(URL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case MENU:
				// Leaves for the menu of the current scene; used by the level label and the
				// dialog's home button.
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				intent = new Intent(GameActivity.this, MenuActivity.class);
				intent.putExtra("tag", iScene);
				startActivity(intent);
				finish();
				break;
			case PAUSE:
				// Marks a dialog as open so onResume keeps the timer stopped.
				isDialog = true;
				mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
				break;
			case PAUSEHELP:
				// With credits left, a tap adds 200 ticks and spends one credit; with none, it
				// opens the store.
				if (app.getPauseTimes() > 0) {
					// The timer thread reads and decrements iPauseTime under the same lock.
					synchronized (GameActivity.this) {
						iPauseTime += TIME_PAUSE;
					}
					app.setPauseTimes(app.getPauseTimes() - 1);
					iv_PausetTimes.setText("" + app.getPauseTimes());

				} else {
					if (storeDialog == null) {
						storeDialog = new StoreDialog(GameActivity.this,
								R.style.MyDialog, mHandler);
					}
					if (storeDialog != null && !storeDialog.isShowing()
							&& !isFinishing()) {
						// Stops the countdown while the store is open; isDialog keeps it stopped
						// across onResume.
						tUpdateEat.cancel();
						// 弹出商店窗口
						storeDialog.show();
						isDialog = true;
					}
				}
				break;
			}
		}
	}

	/**
	 * 触摸事件
	 */
	class ItemTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Finds the tapped cell by hit-testing the grid's children against the touch point,
			// which is given in the grid's own coordinates.
			int position = -1;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				int childCount = gridview.getChildCount();
				// 找到点中点的下标
				for (int i = 0; i < childCount; i++) {
					Rect ButtonRect = new Rect();
					View data = gridview.getChildAt(i);
					data.getHitRect(ButtonRect);

					if (ButtonRect.contains(x, y)) {
						position = i;
						break;
					}
				}
				if (position >= 0 && childCount != position) {
					String code = getResources().getResourceName(
							levelImages[position]).split("/")[1].substring(2);
					int id = Integer.valueOf(code);
					// Empty cells have codes below 10, and their touches are not consumed.
					if (id < 10) {
						return false;
					}
					// During the tutorial only the marked cell rotates, and a tap there also moves
					// the hand on.
					if (iHelp == 0 || position == iHelp) {
						if (iHelp != 0 && position == iHelp) {
							Message msg = mHandler.obtainMessage();
							msg.what = HELP;
							msg.arg1 = iHelp;
							mHandler.sendMessage(msg);
						}
						ImageView imageView = (ImageView) gridview
								.getChildAt(position);
						playSound(SOUND_ITEM, 0);
						// 播放动画效果
						if (iScene != 1) {
							// Outside scene 1 the view shows the image stored before this tap,
							// turned a quarter turn and held there. The next tap first sets the
							// stored image and then turns it again.
							imageView.setImageResource(levelImages[position]);
							RotateAnimation anim = new RotateAnimation(0, 90,
									imageView.getWidth() / 2.0f,
									imageView.getHeight() / 2.0f);
							anim.setDuration(50);
							anim.setFillAfter(true);
							imageView.startAnimation(anim);
						}
						int iTemp = 0;
						// Each tap moves the code one step along its cycle: 11 and 12 swap,
						// 21→22→23→24→21, and likewise for three-way, start and border end pieces.
						// The cross 41 and interior end 60 have no entry and stay unchanged.
						switch (id) {
						case 11:
							iTemp = 12;
							break;
						case 12:
							iTemp = 11;
							break;
						case 21:
							iTemp = 22;
							break;
						case 22:
							iTemp = 23;
							break;
						case 23:
							iTemp = 24;
							break;
						case 24:
							iTemp = 21;
							break;
						case 31:
							iTemp = 32;
							break;
						case 32:
							iTemp = 33;
							break;
						case 33:
							iTemp = 34;
							break;
						case 34:
							iTemp = 31;
							break;
						case 511:
							iTemp = 512;
							break;
						case 512:
							iTemp = 513;
							break;
						case 513:
							iTemp = 514;
							break;
						case 514:
							iTemp = 511;
							break;
						case 521:
							iTemp = 522;
							break;
						case 522:
							iTemp = 523;
							break;
						case 523:
							iTemp = 524;
							break;
						case 524:
							iTemp = 521;
							break;
						case 621:
							iTemp = 622;
							break;
						case 622:
							iTemp = 623;
							break;
						case 623:
							iTemp = 624;
							break;
						case 624:
							iTemp = 621;
							break;
						case 631:
							iTemp = 632;
							break;
						case 632:
							iTemp = 633;
							break;
						case 633:
							iTemp = 634;
							break;
						case 634:
							iTemp = 631;
							break;
						}
						if (iTemp != 0) {
							int iRid;
							iRid = getResources().getIdentifier(
									"a" + iScene + String.valueOf(iTemp),
									"drawable", APP_PACKEGE);
							// Scene 1 swaps the image instead of animating, and restarts the end
							// cell's animation when the end itself was turned.
							if (iScene == 1) {
								// 直接替换新的对象
								imageView.setImageResource(iRid);
								if (position == iEnd) {
									AnimationDrawable ad = (AnimationDrawable) imageView
											.getDrawable();
									ad.start();
								}
							}
							// levelImages is what findPath reads, so it must be updated before
							// check runs.
							levelImages[position] = iRid;
						}
						check();
					}
				}
			}
			// Consuming move events keeps drags from reaching the GridView; down events pass on.
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
	}

	/**
	 * 任务处理机制
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread. Each tick either spends one pause tick or takes 10 points,
			// and does either only while bFocus is true.
			time++;
			Message msg = new Message();
			msg.what = EAT;
			synchronized (GameActivity.this) {
				if (iPauseTime > 0 && bFocus) {
					iPauseTime--;
					mHandler.sendEmptyMessage(MSG_PAUSE_START);
				} else if (bFocus) {
					iScore -= 10;
					mHandler.sendEmptyMessage(MSG_PAUSE_STOP);
				}
			}
			msg.arg1 = iScore;
			// From 10010 the score reaches 0 after 1001 ticks, about 100 s. The next tick makes it
			// −10, which ends the countdown and posts OVER.
			if (iScore >= 0) {
				mHandler.sendMessage(msg);
			} else {
				msg.what = OVER;
				time = 0;
				tUpdateEat.cancel();
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Cancels whichever of the pause and store dialogs is showing and forgets it, so the next
	 * opening builds a new one.
	 */
	private void finishDialog() {
		if (dialog_pause != null && dialog_pause.isShowing() && !isFinishing()) {
			dialog_pause.cancel();
			dialog_pause = null;
		}
		if (storeDialog != null && storeDialog.isShowing() && !isFinishing()) {
			storeDialog.cancel();
			storeDialog = null;
		}
	}
}
