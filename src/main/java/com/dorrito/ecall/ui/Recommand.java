/*
 * Call screen that adds a recommand menu item which calls CallBase's sendRequest; every selection,
 * that one included, still goes on to the superclass handler.
 */
package com.dorrito.ecall.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.dorrito.hyt.R;

public class Recommand extends CallBase {
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,R.string.recommand,0,R.string.recommand);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.recommand:
			sendRequest();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	protected void onLongPressed(int position) {}

}
