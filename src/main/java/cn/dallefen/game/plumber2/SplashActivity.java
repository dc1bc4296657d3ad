/*
 * Shows a full-screen splash and initializes EMMMIntenetManager. After 1.5 seconds or on the first
 * touch, whichever comes first, it starts MainActivity and finishes. The isTouch flag and the
 * isFinishing check keep MainActivity from being started twice.
 */
package cn.dallefen.game.plumber2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.easymobi.android.pay.common.OnLoginFinishListener;
import cn.easymobi.android.pay.mminenet.EMMMIntenetManager;

/**
 * 欢迎页面，显示1.5秒后进入主窗口
 *
 */
public class SplashActivity extends Activity{
	private static final int DELAY_TIME_MILLT_SEC = 1500;
	private static final int MSG_ID_CLOSE_SPLASH = 1;
	private boolean isTouch = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any exception during setup is only printed; if it comes before the delayed message is
		// sent, the splash stays until it is touched.
		try {
			// requestWindowFeature has to run before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
			WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			this.setContentView(R.layout.splash_page);

			/* 初始化SDK */
			EMMMIntenetManager.getInstance(this).init(this, new OnLoginFinishListener() {
				
				@Override
				public void onLoginFinish(int arg0) {
					
					
				}
			});	
			handler.sendEmptyMessageDelayed( MSG_ID_CLOSE_SPLASH, DELAY_TIME_MILLT_SEC);
		} catch (Exception e) {
			

			e.printStackTrace();
		}
		
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Marks the touch so neither the pending timer message nor the touch's later events
		// (a tap is a down and an up) start MainActivity again.
		if (!isTouch) {
			isTouch = true;
			closeSplashWindow();
		}
		return true;
	}
	/**
	 * Created with the no-argument constructor while the activity is built, so its messages are
	 * handled on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Not after Back has finished the splash.
			if ((MSG_ID_CLOSE_SPLASH == msg.what) && !isTouch && !isFinishing()) {
				closeSplashWindow();
			}
			super.handleMessage(msg);
		}
	};
	private void closeSplashWindow() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	
}
