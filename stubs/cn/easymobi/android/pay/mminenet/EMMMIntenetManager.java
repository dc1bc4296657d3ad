/*
 * Lazily created singleton whose pay calls the listener at once with a static result shared by all
 * callers.
 */
package cn.easymobi.android.pay.mminenet;

import android.app.Activity;
import android.content.Context;

import cn.easymobi.android.pay.common.OnLoginFinishListener;
import cn.easymobi.android.pay.common.OnPayFinishListener;

/**
 * Stand-in for the billing SDK, which is not part of this project and is not rebuilt here. It
 * charges nothing: every purchase reports 0 (failed) to its listener, unless a test has set
 * another result for itself with setPayResult.
 */
public class EMMMIntenetManager {
	private static EMMMIntenetManager instance;
	private static int payResult = 0;

	public static synchronized EMMMIntenetManager getInstance(Context context) {
		if (instance == null) {
			instance = new EMMMIntenetManager();
		}
		return instance;
	}

	public void init(Context context, OnLoginFinishListener loginListener) {
	}

	public void pay(Activity activity, int id, int price, String payCode, int count,
			OnPayFinishListener payListener, OnLoginFinishListener loginListener) {
		payListener.onPayFinish(payResult);
	}

	/** For tests only: the result that the following purchases report. */
	public static void setPayResult(int result) {
		payResult = result;
	}
}
