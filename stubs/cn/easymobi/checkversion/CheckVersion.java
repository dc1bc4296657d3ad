/*
 * Update check whose constructor and Check are empty.
 */
package cn.easymobi.checkversion;

import android.content.Context;

/**
 * Stand-in for the maker's update check, which asks a server that this project does not have.
 * It finds no newer version, so it shows nothing.
 */
public class CheckVersion {
	public CheckVersion(Context context) {
	}

	public void Check() {
	}
}
