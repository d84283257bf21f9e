/*
 * Base class for the UI tests, run under Robolectric. Before each test it points the app at one
 * shared service through the ecall.service system property and clears the app's static caches, so
 * the app starts fresh. It then builds a new Host that runs the activities. The helpers type into
 * views, click views and menu items, open grid entries by title, and read the latest toast, dialog
 * and preferences. Most actions end in host.settle and return the activity it gives.
 */
package com.dorrito.ecall.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.GridItem;
import com.dorrito.ecall.service.DBHelper;
import com.dorrito.ecall.service.PhoneBookHelper;
import com.dorrito.ecall.util.SkinManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.ServiceStandIn;

/** Runs the app from its launcher against the service stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Static, so one service with its registered accounts lives across all tests in the run; the
	 * tests therefore use distinct phone numbers.
	 */
	protected static ServiceStandIn service;
	protected Host host;

	@Before
	public void startApp() throws Exception {
		// The property is set only when the service is first created, so a test that points
		// ecall.service elsewhere must restore it itself.
		if (service == null) {
			service = new ServiceStandIn(0);
			System.setProperty("ecall.service", service.address());
		}
		// Resets the paid flag, so each test starts with card charges and skin purchases unpaid.
		service.setPaid(false);
		// A new process: the app's static state starts again, as after SuperEcallActivity.killPackage().
		AppContext.setIns(null);
		SuperEcallActivity.skinContext = null;
		SkinManager.installedSkin = null;
		// Also drops request state, the phone book and the database connection, so no test reuses
		// objects left from an earlier one.
		SettingActivity.clearRequestState();
		PhoneBookHelper.closePhoneBook();
		DBHelper.getDB(RuntimeEnvironment.getApplication()).closeDatabase();
		host = new Host();
	}

	@After
	public void closeApp() {
		host.close();
	}

	/** Starts the app with a number registered at the service and saved, and returns the home grid. */
	protected ServiceStandIn.Account home(String phone) {
		// Registers the number and writes all three preferences before starting, so FlushScreen
		// finds a bound number and the app settles on the home grid.
		ServiceStandIn.Account account = service.register(phone);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("phoneNo", phone).putString("account", account.account).putString("pwd", account.pwd)
				.commit();
		host.start(FlushScreen.class);
		host.settle();
		return account;
	}

	protected static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	/** Taps the items with these titles on the grids, one after the other. */
	protected Activity open(String... titles) {
		for (String title : titles) {
			GridView grid = (GridView) host.top().findViewById(com.dorrito.hyt.R.id.gridlist);
			// Clicks every item whose title matches, then settles once per title. A title that is
			// not found clicks nothing, and the loop goes on with whatever screen is on top.
			for (int i = 0; i < grid.getCount(); i++) {
				if (((GridItem) grid.getItemAtPosition(i)).getTitle().equals(title)) {
					grid.performItemClick(null, i, i);
				}
			}
			host.settle();
		}
		return host.top();
	}

	protected void type(int id, String text) {
		((TextView) host.top().findViewById(id)).setText(text);
	}

	protected String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	protected Activity menu(int id) {
		// Robolectric's clickMenuItem fires the top activity's options-item handling for that id.
		shadowOf(host.top()).clickMenuItem(id);
		return host.settle();
	}

	protected Activity click(int id) {
		host.top().findViewById(id).performClick();
		return host.settle();
	}

	protected static String dialog() {
		// Reads the message of the most recently created AlertDialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps OK on the dialog shown last. */
	protected Activity ok() {
		// Presses the positive button, then settles so the caller gets whatever screen that leads
		// to.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return host.settle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
