/*
 * Callback that receives a purchase result code.
 */
package cn.easymobi.android.pay.common;

/**
 * Stand-in for the billing SDK's purchase callback; the SDK itself is not part of this project.
 * Results: 1 paid, 2 cancelled, 3 error, 13 timeout, 0 failed.
 */
public interface OnPayFinishListener {
	void onPayFinish(int payResult);
}
