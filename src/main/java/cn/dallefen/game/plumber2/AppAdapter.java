/*
 * Feeds one page of the level menu's grid from a shared list of item maps, so several adapters can
 * each show their own window of the same list. The constructor fixes the window once; getView then
 * fills the inflated menu_item layout from the map at that position, reusing a recycled view when
 * the grid passes one.
 */
package cn.dallefen.game.plumber2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of the level menu: the 16 levels of page "page" out of the scene's list. Each item's
 * child 0 is the "ivMenuItem" image and child 1 the "tvMenuItem" text.
 */
public class AppAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;

	public AppAdapter(Context context, ArrayList<HashMap<String, Object>> list, int page) {
		this.context = context;
		int iStart = page * MenuActivity.APP_PAGE_SIZE;
		// The window runs from page * APP_PAGE_SIZE to one page later or the list's end, whichever
		// comes first. With 16 a page and 20 items, page 1 holds items 16 to 19. subList returns a
		// view backed by the caller's list, and a start past the end throws
		// IndexOutOfBoundsException.
		this.list = list.subList(iStart, Math.min(iStart + MenuActivity.APP_PAGE_SIZE, list.size()));
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
		}
		// Each map needs an Integer under "ivMenuItem" and a String under "tvMenuItem". A missing
		// image id fails when it is unboxed.
		HashMap<String, Object> map = list.get(position);
		((ImageView) convertView.findViewById(R.id.ivMenuItem))
				.setImageResource((Integer) map.get("ivMenuItem"));
		((TextView) convertView.findViewById(R.id.tvMenuItem))
				.setText((String) map.get("tvMenuItem"));
		return convertView;
	}
}
