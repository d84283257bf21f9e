/*
 * Shows a list of CallBase.PhoneItem phone numbers, one inflated phoneitem row each, with a
 * trailing icon that reflects each item's selected flag in the style the current choice mode calls
 * for. Rows are recycled through a GridHome.ViewHolder kept in the view tag, and the choice mode
 * can be changed after construction.
 */
package com.dorrito.ecall.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.ui.CallBase;
import com.dorrito.ecall.ui.GridHome;
import com.dorrito.ecall.ui.SuperEcallActivity;
import com.dorrito.hyt.R;

import java.util.List;

public class PhoneItemAdapter extends BaseAdapter {

	private List<CallBase.PhoneItem> list;
	private SuperEcallActivity context;
	/**
	 * on this screen managed item
	 * is divided from different modes
	 * such as select single one of a group items or
	 * select more items from a group
	 * so manage a parameter to adapt 
	 */
	public int listViewChoiceMode;
	/**
	 * The list is kept by reference, so the adapter shows whatever the caller later adds to or
	 * removes from it.
	 */
	public PhoneItemAdapter(SuperEcallActivity context,List<CallBase.PhoneItem> list,int listViewChoiceMode) {
		this.list = list;
		this.context = context;
		this.listViewChoiceMode = listViewChoiceMode;
	}
	
	public int getListViewChoiceMode() {
		return listViewChoiceMode;
	}

	public void setListViewChoiceMode(int listViewChoiceMode) {
		this.listViewChoiceMode = listViewChoiceMode;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView index the list directly.
		return list == null ? 0 : list.size();
	}

	@Override
	public CallBase.PhoneItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids follow order rather than item identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHome.ViewHolder holder;
		// New rows are inflated once and their text and icon views cached in the tag; recycled
		// rows reuse that holder without further lookups.
		if (convertView == null) {
			holder = new GridHome.ViewHolder();
			convertView = context.getLayoutInflater().inflate(R.layout.phoneitem,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.text1);
			holder.icon = (ImageView) convertView.findViewById(R.id.operate);
			convertView.setTag(holder);
		} else
			holder = (GridHome.ViewHolder) convertView.getTag();

		CallBase.PhoneItem pi = list.get(position);
		AppContext.current.setValue(holder.title, pi.phoneNO);
		// Reset to visible on every bind because a recycled row may have been hidden by the
		// default branch.
		holder.icon.setVisibility(View.VISIBLE);
		// Single choice shows a filled or empty radio image, multiple choice a checked or empty
		// checkbox, and any other mode, such as ListView.CHOICE_MODE_NONE, hides the icon.
		switch (listViewChoiceMode) {
		case ListView.CHOICE_MODE_SINGLE:
			if (pi.selected)
				holder.icon.setImageResource(R.drawable.radio_a);
			else
				holder.icon.setImageResource(R.drawable.radio_i);
			break;
		case ListView.CHOICE_MODE_MULTIPLE:
			if (pi.selected)
				holder.icon.setImageResource(R.drawable.checked);
			else
				holder.icon.setImageResource(R.drawable.checkbox);
			break;
		
		default:
			holder.icon.setVisibility(View.GONE);
			break;
		}
		return convertView;
	}
}
