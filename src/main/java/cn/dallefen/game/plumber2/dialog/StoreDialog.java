/*
 * Store popup that reports to its host through the Handler passed in. The close button and Back
 * both post message 200002 so play can continue. Each of the eight buy buttons constructs a
 * PayDialog with the host context, that handler, message code 100001 and three integers that
 * differ per button. Nothing here dismisses the dialog.
 */
package cn.dallefen.game.plumber2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.dallefen.game.plumber2.R;
import cn.dallefen.game.plumber2.pay.PayDialog;

public class StoreDialog extends Dialog implements
		android.view.View.OnClickListener {
	// 关闭按钮
	private Button close;
	// 购买按钮
	private Button buy1, buy2, buy3, buy4, buy5, buy6, buy7, buy8;

	private final int TAG_BTN_CONTINUE = 200002;
	private final int MSG_BUY_SOMETHING = 100001;
	private Handler mHandler;
	
	private Context context;
	
	/**
	 * Leaves context and mHandler unset; the click and Back handlers use both, so a store that
	 * takes input is built with the three-argument constructor.
	 */
	public StoreDialog(Context context) {
		super(context);
	};

	public StoreDialog(Context context, int theme, Handler mHandler) {
		super(context, theme);
		this.context = context;
		this.mHandler = mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, since findViewById searches it and each button
		// is used at once.
		setContentView(R.layout.dialog_store);
		initViews();
	}

	private void initViews() {
		close = (Button) findViewById(R.id.btn_store_close);
		buy1 = (Button) findViewById(R.id.buy1);
		buy2 = (Button) findViewById(R.id.buy2);
		buy3 = (Button) findViewById(R.id.buy3);
		buy4 = (Button) findViewById(R.id.buy4);
		buy5 = (Button) findViewById(R.id.buy5);
		buy6 = (Button) findViewById(R.id.buy6);
		buy7 = (Button) findViewById(R.id.buy7);
		buy8 = (Button) findViewById(R.id.buy8);
		
		close.setOnClickListener(this);
		buy1.setOnClickListener(this);
		buy2.setOnClickListener(this);
		buy3.setOnClickListener(this);
		buy4.setOnClickListener(this);
		buy5.setOnClickListener(this);
		buy6.setOnClickListener(this);
		buy7.setOnClickListener(this);
		buy8.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_store_close:
			// 发送继续游戏的消息
			mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
			break;
		case R.id.buy1:// 顾客点击了购买按钮1
			// The PayDialog is not kept, so whatever the purchase does runs from its constructor.
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122003,100,3);
			break;
		case R.id.buy2:// 顾客点击了购买按钮2
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122004,200,4);
			break;
		case R.id.buy3:// 顾客点击了购买按钮3
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122005,400,5);
			break;
		case R.id.buy4:// 顾客点击了购买按钮4
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122006,600,6);
			break;
		case R.id.buy5:// 顾客点击了购买按钮5
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122007,800,7);
			break;
		case R.id.buy6:// 顾客点击了购买按钮6
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122008,1000,8);
			break;
		case R.id.buy7:// 顾客点击了购买按钮7
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122009,1200,9);
			break;
		case R.id.buy8:// 顾客点击了购买按钮8
			new PayDialog(context, mHandler,MSG_BUY_SOMETHING,122010,1800,10);
			break;

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean dealResult = false;
		switch (keyCode) {
		// Back is consumed and reported like the close button; other keys keep the Dialog's
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			// 发送继续游戏的消息
			mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
			dealResult = true;
			break;
		default:
			dealResult = super.onKeyDown(keyCode, event);
		}

		return dealResult;
	}
}
