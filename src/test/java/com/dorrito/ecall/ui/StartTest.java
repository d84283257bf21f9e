/*
 * Checks the app's start: a first run ends on SetupAccountActivity after the splash, and with a
 * saved number the home grid's first six of eight items each open their screen, with back
 * returning to GridHome.
 */
package com.dorrito.ecall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.dorrito.hyt.R;

import org.junit.Test;

public class StartTest extends AppCase {

	@Test
	public void aFirstRunGoesFromTheSplashToTheAccountScreen() {
		assertTrue(host.start(FlushScreen.class) instanceof FlushScreen);
		assertTrue(host.settle() instanceof SetupAccountActivity);
	}

	@Test
	public void aSavedNumberEntersTheHomeGridWhoseItemsOpenTheirScreens() {
		home("13900000300");
		GridView grid = (GridView) host.top().findViewById(R.id.gridlist);
		assertEquals(8, grid.getCount());
		Class<?>[] screens = { CallAcitivity.class, ChargeActivity.class, CheckBalanceActivity.class,
				ManageAccountActivity.class, Recommand.class, SettingActivity.class };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(null, i, i);
			assertEquals(screens[i], host.settle().getClass());
			// Backing out before the next click makes each item click start from GridHome again.
			host.top().onBackPressed();
			assertEquals(GridHome.class, host.settle().getClass());
		}
	}
}
