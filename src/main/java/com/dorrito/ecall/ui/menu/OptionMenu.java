/*
 * Adds a menu item per given resource id, used as both item id and title, then appends the general
 * menu.
 */
package com.dorrito.ecall.ui.menu;

import android.app.Activity;
import android.view.Menu;

import com.dorrito.hyt.R;

/**
 * common menu
 *
 */
public class OptionMenu {
	
	public static void onCreateOptionMenu(Activity context, Menu menu,int... resId) {
		for(int id:resId)
			menu.add(0, id, 0, id);
		context.getMenuInflater().inflate(R.menu.general, menu);
	}
}
