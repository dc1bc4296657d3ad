/*
 * Pause menu dialog with continue, restart, music and help buttons, each tagged with an integer
 * that one shared listener switches on. Continue, restart and the back key post that tag as a
 * message to the handler given to the three-argument constructor, or just cancel the dialog when
 * the "TIME" flag in the "pay" preferences is false. The music button flips the "sound"
 * preference, swaps its own background and notifies the handler. The one-argument constructor
 * leaves mHandler null, so the message-posting paths need the three-argument form.
 */
package cn.dallefen.game.plumber2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PauseDialog extends Dialog {
	private Context context;
	private Button btnMuButton;
	private Handler mHandler;
	private boolean bPlaySound;
	private boolean hasTime;
	/**
	 * These tags double as the message codes sent to mHandler, so the receiver gets, for example,
	 * 200002 for continue and 10004 for a music toggle.
	 */
	private final	int	TAG_BTN_MUSIC	= 10004;
	private final	int	TAG_BTN_CONTINUE= 200002;
	private final	int	TAG_BTN_RESTART	= 200003;
	private final	int	TAG_BTN_HELP	= 200004;
	public static final int STATE_MOUSE_RUNNING	= 3;
	public static final int STATE_RUNNING = 5;
	
	public PauseDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PauseDialog(Context context, int theme, Handler mHandler) {
		super(context, theme);
		this.context = context;
		this.mHandler = mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initView, because findViewById searches the content view
		// and would return null otherwise.
		setContentView(R.layout.dialog_pause);

		initView();
		
		// A missing "TIME" key reads as true, so by default continue, restart and back post
		// messages instead of cancelling.
		SharedPreferences pref_1 = context.getSharedPreferences("pay"
				,Context.MODE_PRIVATE);
		hasTime = pref_1.getBoolean("TIME", true);
	}
	
	private void initView()
	{
		SharedPreferences pref_msc = context.getSharedPreferences("sound", Context.MODE_PRIVATE);
		// A missing "sound" key counts as sound on, so the button starts with the open background.
		bPlaySound = pref_msc.getBoolean("sound", true);
		
		Button btn_continue =  (Button)findViewById(R.id.btn_continue);
		btn_continue.setOnClickListener(mClick);
		btn_continue.setTag(TAG_BTN_CONTINUE);
		
		Button btn_restar =  (Button)findViewById(R.id.btn_gamerestart);
		btn_restar.setOnClickListener(mClick);
		btn_restar.setTag(TAG_BTN_RESTART);
		
		btnMuButton = (Button)findViewById(R.id.btn_gamemusic);
		btnMuButton.setOnClickListener(mClick);
		btnMuButton.setTag(TAG_BTN_MUSIC);
		if(bPlaySound)
		{
			btnMuButton.setBackgroundResource(R.drawable.btn_music_open_bg);
		}
		else
		{
			btnMuButton.setBackgroundResource(R.drawable.btn_music_close_bg);
		}
		
		Button btn_gamehelp = (Button)findViewById(R.id.btn_gamehelp);
		btn_gamehelp.setOnClickListener(mClick);
		btn_gamehelp.setTag(TAG_BTN_HELP);
		
	}
	
	private  View.OnClickListener mClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			int tag;
			// Every button wired in initView carries an Integer tag, so this unboxing cast holds
			// for them.
			tag = (Integer)v.getTag();
			switch(tag)
			{
				case TAG_BTN_CONTINUE:
					if(hasTime)
					{
						mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
					}
					else
					{
						cancel();
					}
					break;
				case TAG_BTN_RESTART:
					if(hasTime)
					{
						mHandler.sendEmptyMessage(TAG_BTN_RESTART);
					}
					else
					{
						cancel();
					}
					break;
				case TAG_BTN_MUSIC:
					// The flag is flipped and committed synchronously before the handler is
					// notified, so the preference already holds the new value when the message is
					// posted.
					bPlaySound = !bPlaySound;
					SharedPreferences pref = context.getSharedPreferences("sound",Context.MODE_PRIVATE);
					SharedPreferences.Editor spe=pref.edit();
					spe.putBoolean("sound", bPlaySound);
					spe.commit();
					if(bPlaySound)
					{
						btnMuButton.setBackgroundResource(R.drawable.btn_music_open_bg);
					}
					else
					{
						btnMuButton.setBackgroundResource(R.drawable.btn_music_close_bg);
					}
					mHandler.sendEmptyMessage(TAG_BTN_MUSIC);
					break;
				case TAG_BTN_HELP:
					// A new help dialog is built on every click; its close button cancels only
					// that dialog, leaving the pause dialog open.
					final   Dialog dialog = new Dialog(context,R.style.MyDialog);
					dialog.setContentView(R.layout.dialog_about);
					TextView tv_dialog_title= (TextView)dialog.findViewById(R.id.tv_dialog_title);
					tv_dialog_title.setText("帮助");
					TextView tv_dialog_title_1 = (TextView)dialog.findViewById(R.id.tv_dialog_title_1);	
					tv_dialog_title_1.setText("帮助");
					// getPaint returns the view's own paint, so the stroke style changes only how
					// tv_dialog_title draws, while the second title keeps the default fill.
					Paint paint_tv_dialog_title1 = tv_dialog_title.getPaint();
					paint_tv_dialog_title1.setStyle(Paint.Style.STROKE);
					paint_tv_dialog_title1.setStrokeWidth(5.0f);
					TextView tv_dialog_content = (TextView)dialog.findViewById(R.id.tv_dialog_content);
					tv_dialog_content.setText(context.getString(R.string.helpContent));
					Button btn_close =  (Button)dialog.findViewById(R.id.btn_dialog_close);
					btn_close.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if(dialog != null &&  dialog.isShowing())
								dialog.cancel();
						}
					});
					if(dialog != null && !dialog.isShowing())
						dialog.show();
					break;
			}
			
		}
		
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed by returning true, whether it posts or cancels; any other key
		// falls through to Dialog's default handling.
		boolean result = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if(hasTime)
				{
					mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
				}else{
					cancel();
				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		};
		
		return result;
	}
	
	

}
