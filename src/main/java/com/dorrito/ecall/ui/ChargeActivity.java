/*
 * Grid screen for the charge module: it fills the inherited items list with the internal charge
 * entries and shows them through a GridAdapter.
 */
package com.dorrito.ecall.ui;

import android.widget.GridView;

import com.dorrito.ecall.common.data.GridItem;
import com.dorrito.ecall.common.data.Module;
import com.dorrito.ecall.ui.adapter.GridAdapter;

public class ChargeActivity extends GridHome{
	@Override
	protected void setGridAdapter(GridView gv) {
		items = GridItem.Inner.getInternal(Module.charge);
		gv.setAdapter(new GridAdapter(items));
	}
}
