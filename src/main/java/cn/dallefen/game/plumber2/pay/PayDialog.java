/*
 * Starts a carrier-billing purchase as soon as it is constructed and reports the outcome to a
 * caller-supplied Handler. The constructor stores the item id, price, index and success message
 * code, then calls showTipDialog. showTipDialog maps the item id to a pay code and calls
 * EMMMIntenetManager.pay. Its finish callback posts either the success code or PAYCANCLE, and
 * after every result it also queues a delayed BTN_ENABLE message.
 */
package cn.dallefen.game.plumber2.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.easymobi.android.pay.common.OnLoginFinishListener;
import cn.easymobi.android.pay.common.OnPayFinishListener;
import cn.easymobi.android.pay.mminenet.EMMMIntenetManager;

public class PayDialog {
	private static final int PAYCANCLE=0x00004E20;
	public static final int BTN_ENABLE=6666666;
	public static final int MAX_LEVEL=6;
	private Activity mContext;
	private Handler mHandler;
	private int iWhat;
	private int iArrId;
	private int iArrPrice;
	private int iIndex;
	
	public PayDialog(Context context,Handler handler,int what,int arrid,int arrprice,int index){
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		this.mContext=(Activity) context;
		this.mHandler=handler;
		this.iWhat=what;
		this.iArrId=arrid;
		this.iArrPrice=arrprice;	
		this.iIndex=index;
		// Construction alone starts the payment; callers need no separate show call.
		showTipDialog();
	}
	
	public void showTipDialog(){
		
		// Each of the ten recognized ids selects its own pay code. Any other id matches no branch,
		// and pay is still called.
		String payCode_M="";
		if(iArrId==122001){
			payCode_M="30000865923901";
		}else if(iArrId==122002){
			payCode_M="30000865923902";
		}else if(iArrId==122003){
			payCode_M="30000865923903";
		}else if(iArrId==122004){
			payCode_M="30000865923904";
		}else if(iArrId==122005){
			payCode_M="30000865923905";
		}else if(iArrId==122006){
			payCode_M="30000865923906";
		}else if(iArrId==122007){
			payCode_M="30000865923907";
		}else if(iArrId==122008){
			payCode_M="30000865923908";
		}else if(iArrId==122009){
			payCode_M="30000865923909";
		}else if(iArrId==122010){
			payCode_M="30000865923910";
		}
		EMMMIntenetManager.getInstance(mContext).pay(mContext, iArrId,iArrPrice,payCode_M,1,
							new OnPayFinishListener()
							{
								@Override
								public void onPayFinish(int payResult)
								{
									// result codes: 1 paid, 13 SMS timeout, 2 and 3 cancelled or error, 0 failed
									if (payResult == 1)
									{
										// For these two ids only the bare iWhat is sent, so arg1
										// and arg2 carry nothing. Other ids put the item id in
										// arg1 and the index in arg2.
										if(iArrId==122001 || iArrId==122002){
											mHandler.sendEmptyMessage(iWhat);
										}else{
											
											Message msg=mHandler.obtainMessage();
											msg.arg1=iArrId;
											msg.arg2=iIndex;
											msg.what=iWhat;
											mHandler.sendMessage(msg);
										}
									}
									else if (payResult == 13)
									{
										// Codes 13, 2, 3 and 0 all send PAYCANCLE with the same id
										// and index. They differ only in the toast shown, and code
										// 2 shows none. Unlisted codes send nothing here.
										Message msg=mHandler.obtainMessage();
										msg.arg1=iArrId;
										msg.arg2=iIndex;
										msg.what=PAYCANCLE;
										mHandler.sendMessage(msg);
										Toast.makeText(mContext, "短信发送超时，请重新购买\n请确认手机信号及是否有短信拦截行为", Toast.LENGTH_LONG).show(); 
									}
									else if (payResult == 2)
									{
										Message msg=mHandler.obtainMessage();
										msg.arg1=iArrId;
										msg.arg2=iIndex;
										msg.what=PAYCANCLE;
										mHandler.sendMessage(msg);
										
									}
									else if (payResult == 3)
									{
										Toast.makeText(mContext, "支付错误，请重新购买\n请确认手机信号及是否有短信拦截行为", Toast.LENGTH_LONG).show(); 
										Message msg=mHandler.obtainMessage();
										msg.arg1=iArrId;
										msg.arg2=iIndex;
										msg.what=PAYCANCLE;
										mHandler.sendMessage(msg);
									}
									else  if (payResult == 0)
									{
										Toast.makeText(mContext, "支付失败，请重新购买\n请确认手机信号及是否有短信拦截行为", Toast.LENGTH_LONG).show(); 
										Message msg=mHandler.obtainMessage();
										msg.arg1=iArrId;
										msg.arg2=iIndex;
										msg.what=PAYCANCLE;
										mHandler.sendMessage(msg);
									}
									
									// Runs for every result code, including unlisted ones. It uses
									// the same value as BTN_ENABLE and is delivered 500 ms after
									// this call.
									mHandler.sendEmptyMessageDelayed(6666666, 500);
								}},new OnLoginFinishListener()
								{
									@Override
									public void onLoginFinish( int loginResult)
									{
										
							 
									}
								});

	}
}
