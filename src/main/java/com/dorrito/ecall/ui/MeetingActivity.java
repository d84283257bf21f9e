/*
 * Call screen based on CallBase that runs setlayout after creation and again on each configuration
 * change; setlayout and the long-press handler have empty bodies.
 */
package com.dorrito.ecall.ui;

import android.content.res.Configuration;
import android.os.Bundle;

public class MeetingActivity extends CallBase {

	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setlayout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setlayout();
	}
	
	private void setlayout() {
	}
	
	@Override
	protected void onLongPressed(int position) {
	}
}
