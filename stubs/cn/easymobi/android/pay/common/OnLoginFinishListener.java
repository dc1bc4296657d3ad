/*
 * Callback that receives a login result code.
 */
package cn.easymobi.android.pay.common;

/**
 * Stand-in for the billing SDK's login callback; the SDK itself is not part of this project.
 */
public interface OnLoginFinishListener {
	void onLoginFinish(int loginResult);
}
