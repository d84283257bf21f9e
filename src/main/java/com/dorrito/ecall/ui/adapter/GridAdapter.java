/*
 * Feeds a list of GridItem to a grid view. Each row inflates grid_item through
 * AppContext.current's layout inflater. Recycled rows are reused through a GridHome.ViewHolder
 * stored as the row view's tag, and a null list shows as an empty grid.
 */
package com.dorrito.ecall.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.GridItem;
import com.dorrito.ecall.ui.GridHome;
import com.dorrito.hyt.R;

import java.util.List;

public class GridAdapter extends BaseAdapter {
	private List<GridItem> items;

	public GridAdapter(List<GridItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero items; getItem and getView still index the list, which works
		// because the grid asks only for positions below getCount.
		return items == null ? 0 : items.size();
	}

	@Override
	public GridItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so tests can pass i as both position and id to
		// performItemClick.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHome.ViewHolder holder;
		// On a row's first use, the icon and title views are looked up once and kept in the tag,
		// so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new GridHome.ViewHolder();
			convertView = AppContext.current.getLayoutInflater().inflate(R.layout.grid_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else
			holder = (GridHome.ViewHolder) convertView.getTag();

		GridItem gi = items.get(position);
		holder.icon.setImageBitmap(gi.getIcon());
		holder.title.setText(gi.getTitle());
		return convertView;
	}
}
