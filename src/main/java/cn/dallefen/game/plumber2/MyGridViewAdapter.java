/*
 * Turns an array of drawable ids into square image cells for a GridView, one view per entry, each
 * 50dp converted to pixels.
 */
package cn.dallefen.game.plumber2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The game board: one 50dp ImageView per cell showing levelImages[position], so that the grid's
 * child index is the cell index.
 */
public class MyGridViewAdapter extends BaseAdapter {
	private Context context;
	private int[] levelImages;
	private int iCellSize;

	public MyGridViewAdapter(Context context, int[] levelImages) {
		this.context = context;
		this.levelImages = levelImages;
		// Density scales dp to pixels, so at density 2.0 each cell is 100 by 100 pixels; the cast
		// drops any fraction.
		iCellSize = (int) (50 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return levelImages.length;
	}

	@Override
	public Object getItem(int position) {
		return levelImages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built on each call and shows whatever this array holds when the grid asks,
		// so a changed array followed by a notify redraws the board.
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new GridView.LayoutParams(iCellSize, iCellSize));
		iv.setImageResource(levelImages[position]);
		return iv;
	}
}
