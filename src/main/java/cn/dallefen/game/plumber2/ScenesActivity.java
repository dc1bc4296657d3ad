/*
 * Builds the scene-selection screen. The levelN string resources give the level count, the numeric
 * keys of the "score" preferences give the highest level reached, and levels are grouped 32 to a
 * scene. Each scene's button is placed and given an unlocked or locked background, and a scene
 * that has been passed also gets a star image from its average stored value. Two cloud images
 * drift forever, and tapping an unlocked scene opens MenuActivity with its index.
 */
package cn.dallefen.game.plumber2;

import java.util.Map;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 场景选择界面 
 *
 */
public class ScenesActivity extends Activity
{
	private ImageView ivYun1;
	private ImageView ivYun2;
	private ImageView ivXunzhang;
	
	/**
	 * Highest level key in the score file; it starts at 1 so level 1 counts as reached when
	 * nothing is saved.
	 */
	private int iOkLevel = 1; 
	private int iMaxLevel = 0; 
	/**
	 * Zero-based scene indices of the highest unlocked scene and of the last scene.
	 */
	private int iOkScene = 0; 
	private int iMaxScene = 0; 
	
	private static final String APP_PACKEGE = "cn.dallefen.game.plumber2";
	private static final int SCENE_ITEM_COUNT = 32;
	/**
	 * Average-value thresholds that choose the first, second or third star image.
	 */
	private static final int XING_ER = 3330;
	private static final int XING_SAN = 6770;
	private SharedPreferences spQueryData;
	private DisplayMetrics dm;
	static float fDensity;
	protected void onCreate ( Bundle savedInstanceState )
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		super.onCreate ( savedInstanceState );
		this.setContentView( R.layout.scenes );
		
		spQueryData = this.getSharedPreferences("score", MODE_PRIVATE);
		
		dm = getApplicationContext().getResources().getDisplayMetrics();
		fDensity = dm.density;
		
	    ivYun1 = (ImageView)findViewById(R.id.yun1);
	    ivYun2 = (ImageView)findViewById(R.id.yun2);
	    ivXunzhang = (ImageView)findViewById(R.id.ivxunzhang);
	    
	    int iStrNameId = 0;	    
	    while (true)
	    {
	    	// getIdentifier returns 0 for a missing name, so counting stops at the first gap:
	    	// level1 to level70 give iMaxLevel 70.
	    	iStrNameId = this.getResources().getIdentifier("level"+(iMaxLevel+1), "string", APP_PACKEGE);
	    
	        if (iStrNameId == 0)
		    {
		    	break;
		    }
	        else
	        {
	       	 	iMaxLevel++;
	        }
	    }
	    // Every key in this file must be a decimal level number, or parseInt throws inside
	    // onCreate.
	    Map<String, ?>allMap = spQueryData.getAll();
		Set<String> keys = allMap.keySet();
		for (String k : keys)
		{
			if(k != null)
			{
				if (Integer.parseInt(k) > iOkLevel)
				{
					iOkLevel = Integer.parseInt(k);
				}
			}
		}
		// The last-scene index subtracts one on exact multiples, so 96 levels give 2 and 70 levels
		// also give 2. The unlocked index does not, so reaching level 32, the end of scene 0,
		// gives 1, while 31 gives 0.
		iMaxScene = (iMaxLevel % SCENE_ITEM_COUNT == 0)?(iMaxLevel / SCENE_ITEM_COUNT - 1):(iMaxLevel / SCENE_ITEM_COUNT);
		iOkScene = (iOkLevel % SCENE_ITEM_COUNT == 0)?(iOkLevel / SCENE_ITEM_COUNT - 0):(iOkLevel / SCENE_ITEM_COUNT);
		/**
		 * 修改按钮的布局位置参数
		 */
		float fScaleX = dm.widthPixels / 800f;
		// Scales an 800x480 design. The square button side and the offset taken from each design
		// point both scale by height only, which puts the design point near the button's centre.
		float fScaleY = dm.heightPixels / 480f;
	    for (int i = 0; i < iMaxScene+1 ; i++)
	    {
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	        		(int)(120f * (dm.heightPixels / 480f)),(int)(120f * (dm.heightPixels / 480f)));
	        
			// Views are found by name, so the layout needs ibsceneN and ivsceneN for every scene
			// index; indices past 2 keep zero margins.
			ImageButton ib = (ImageButton)findViewById(this.getResources().getIdentifier("ibscene"+i, "id", APP_PACKEGE));
			
			
			
			switch (i)
			{
			case 0:
				layoutParams.setMargins((int)(246f*fScaleX-49f*fScaleY),(int)(300f*fScaleY-50f*fScaleY),0,0);
				break;
			case 1:
				layoutParams.setMargins((int)(400f*fScaleX-60f*fScaleY),(int)(156f*fScaleY-60f*fScaleY),0,0);
				break;
			case 2:
				layoutParams.setMargins((int)(538f*fScaleX-60f*fScaleY),(int)(310f*fScaleY-60f*fScaleY),0,0);
				break;
			}
			ImageView iv = (ImageView)findViewById(this.getResources().getIdentifier("ivscene"+i, "id", APP_PACKEGE));
			ib.setTag ( i );
			ib.setLayoutParams(layoutParams);
			ib.setOnClickListener(new OnButtonClickListenrer());
			
			int iStart = i*SCENE_ITEM_COUNT + 1; 
			// The last scene is clipped to iMaxLevel: with 70 levels, scene 1 spans 33 to 64 and
			// scene 2 spans 65 to 70.
			int iEnd = ((i+1) * SCENE_ITEM_COUNT > iMaxLevel)?(iMaxLevel):((i+1) * SCENE_ITEM_COUNT);
			
			int iSceneScroe = 0;
			/**
			 * 计算所有关卡过后，对应场景的平均操作时间
			 * 首先计算所有关卡所用时间相加
			 */
			for (int j = iStart ; j <=iEnd ; j++)
			{
				// Levels with no stored value add 0 to the sum.
				iSceneScroe += spQueryData.getInt(String.valueOf(j), 0);
			}
			
			/**
			 * 然后除以关卡数，确定平均操作时间，根据场景平均时间确定星星的等级
			 */
			int iSceneScroeAverage = iSceneScroe / (iEnd - iStart + 1);
			
			// Once the highest key equals the level count, every scene shows stars and the
			// unlocked background, and the medal appears. Otherwise only scenes before iOkScene
			// get stars, iOkScene keeps the unlocked background, and later scenes get the locked
			// one with suffix 0.
			if (iOkLevel != iMaxLevel)
			{
				if (i < iOkScene)
				{
					ib.setBackgroundResource(this.getResources().getIdentifier("scene"+i+"1", "drawable", APP_PACKEGE));
					if (iSceneScroeAverage < XING_ER)
					{
						iv.setImageResource(R.drawable.scenexing1);
					}
					else if (iSceneScroeAverage < XING_SAN)
					{
						iv.setImageResource(R.drawable.scenexing2);
					}
					else if (iSceneScroeAverage >= XING_SAN)
					{
						iv.setImageResource(R.drawable.scenexing3);
					}
					iv.setVisibility(View.VISIBLE);
				}
				else if (i == iOkScene)
				{
					ib.setBackgroundResource(this.getResources().getIdentifier("scene"+i+"1", "drawable", APP_PACKEGE));
				}
				else if (i > iOkScene)
				{
					ib.setBackgroundResource(this.getResources().getIdentifier("scene"+i+"0", "drawable", APP_PACKEGE));
				}
			}
			else
			{
				if (iSceneScroeAverage < XING_ER)
				{
					iv.setImageResource(R.drawable.scenexing1);
				}
				else if (iSceneScroeAverage < XING_SAN)
				{
					iv.setImageResource(R.drawable.scenexing2);
				}
				else if (iSceneScroeAverage >= XING_SAN)
				{
					iv.setImageResource(R.drawable.scenexing3);
				}
				iv.setVisibility(View.VISIBLE);
				ivXunzhang.setVisibility(View.VISIBLE);
				ib.setBackgroundResource(this.getResources().getIdentifier("scene"+i+"1", "drawable", APP_PACKEGE));
			}
	    }
	    
	    bgAnimStart();
	}
	
	/**
	 * The two clouds cross in opposite directions, each starting just off one edge of the screen.
	 */
	private void bgAnimStart()
	{
		 TranslateAnimation ta = new TranslateAnimation(-dm.widthPixels,dm.widthPixels+100,0,0);//创建位移动画
		 ta.setRepeatCount(-1);//-1表示场景动画不停的循环
		 ta.setDuration(40000);//场景动画执行的是时间
		 ta.setInterpolator(new LinearInterpolator()); //匀速
		 ivYun1.startAnimation(ta);
		 
		 TranslateAnimation ta2 = new TranslateAnimation(dm.widthPixels+100,-dm.widthPixels,0,0);//创建位移动画
		 ta2.setRepeatCount(-1);//-1表示场景动画不停的循环
		 ta2.setDuration(50000);//场景动画执行的是时间
		 ta2.setInterpolator(new LinearInterpolator()); //匀速
		 ivYun2.startAnimation(ta2);
	}
	//监听场景选择
	class OnButtonClickListenrer implements View.OnClickListener 
	{
		public void onClick(View v) 
		{
			//v.getTag()为场景的编号
	      ScaleAnimation sa = new ScaleAnimation(0,1.2f,0,1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);//创建缩放动画
	      v.startAnimation(sa);//开始动画
	      // Only scenes up to iOkScene respond. The chosen index goes to MenuActivity as the "tag"
	      // extra, and this screen finishes so it leaves the back stack.
	      if (Integer.valueOf(String.valueOf(v.getTag())) <= iOkScene)
	      {
	    	  Intent intent = new Intent(ScenesActivity.this ,MenuActivity.class);
		      intent.putExtra( "tag", Integer.valueOf(String.valueOf(v.getTag())));
		      ScenesActivity.this.startActivity(intent);
		      ScenesActivity.this.finish();
	      }
		}
	}
}
