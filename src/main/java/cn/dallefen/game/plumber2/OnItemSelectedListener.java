/*
 * Callback that reports which page a paged layout has switched to.
 */
package cn.dallefen.game.plumber2;

/**
 * 轮换页面监听,可以在外部监听
 */
public interface OnItemSelectedListener {

	void onItemSelected(int iNowScreen);

}
