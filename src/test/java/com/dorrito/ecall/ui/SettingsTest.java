/*
 * Covers the settings screen and some app-wide behavior. The skin tests list, apply, buy and
 * download skins, fetch them after a password containing '+', and save a skin row. Other tests
 * check that help and about text is cached, back and exit handling, requests refused offline, and
 * the skin cache reacting to package broadcasts. Skins are chosen in a Spinner inside the skins
 * container, and fetches are counted through the service's hit counter for each path.
 */
package com.dorrito.ecall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dorrito.ecall.common.data.Skin;
import com.dorrito.ecall.util.SkinManager;
import com.dorrito.hyt.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.ServiceStandIn;

public class SettingsTest extends AppCase {

	/**
	 * The spinner is the first child of the skins container.
	 */
	private Spinner spinner() {
		return (Spinner) ((ViewGroup) host.top().findViewById(R.id.skins)).getChildAt(0);
	}

	private void choose(int position) {
		spinner().setSelection(position);
		host.settle();
	}

	@Test
	public void skinsAreListedAppliedBoughtAndDownloaded() throws Exception {
		home("13900000200");
		View grid = host.top().findViewById(R.id.gridlist);
		// The count is taken after the home screen settles, so earlier fetches do not affect the
		// check below.
		int fetched = service.hits("GetSkinCfg.do");
		open("设置");
		assertEquals("默认皮肤", spinner().getSelectedItem());
		// Two touches add only one GetSkinCfg.do hit, so the list is fetched once; the spinner
		// then holds two entries.
		spinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.settle();
		spinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.settle();
		assertEquals(fetched + 1, service.hits("GetSkinCfg.do"));
		assertEquals(2, spinner().getCount());
		assertEquals("蓝色海洋", spinner().getItemAtPosition(0));

		// Choosing position 1 applies that skin at once, saves the skinId string under the skin
		// preference and shows the success toast.
		choose(1);
		assertEquals(string(R.string.skinSuc), toast());
		assertEquals(string(R.string.skinId), pref("skin"));
		assertEquals("经典皮肤", spinner().getSelectedItem());

		// Position 0 is not bought yet: the buy dialog's OK fails while unpaid and succeeds once
		// paid. The next OK downloads the package.
		choose(0);
		assertEquals(string(R.string.toBuy), dialog());
		ok();
		assertEquals("未支付，购买失败", toast());

		service.setPaid(true);
		choose(0);
		ok();
		assertEquals("购买成功，" + string(R.string.sure_download), dialog());
		ok();
		// The preference keyed by the skin's package name holds a value whose part after the first
		// colon is the downloaded file's path, and its size must match the bundled blue.apk.
		File apk = new File(pref("com.dorrito.hyt.skin.blue").split(":")[1]);
		assertEquals(ServiceStandIn.class.getResourceAsStream("blue.apk").readAllBytes().length, apk.length());
		ok();
		// The last OK hands the file's Uri to an intent outside the app, the one the installer
		// would receive.
		assertEquals(Uri.fromFile(apk), host.outside.get(0).getData());

		host.top().onBackPressed();
		host.settle();
		// Back on the home screen, the grid is a different view object than before the skin
		// changed.
		assertNotSame(grid, host.top().findViewById(R.id.gridlist));
	}

	@Test
	public void skinsAreFetchedWithAPasswordThatTheFormMustEncode() {
		ServiceStandIn.Account account = home("13900000250");
		open("账户管理", "修改密码");
		type(R.id.pwd_ori, account.pwd);
		// In form-encoded bodies an unencoded '+' reads as a space, so the skin fetch with this
		// new password succeeds only if the request encodes it as %2B.
		type(R.id.pwd_new, "abc+123");
		type(R.id.confirm, "abc+123");
		menu(R.string.modify);
		ok();
		host.top().onBackPressed();
		host.settle();
		open("设置");
		spinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.settle();
		assertEquals(2, spinner().getCount());
	}

	@Test
	public void theSkinTableKeepsASavedSkin() {
		home("13900000260");
		Skin skin = new Skin();
		skin.setId("2");
		skin.setName("蓝色海洋");
		skin.setUrl("down/blue.apk");
		// save returns a positive row id, and query(null) then returns the saved row first.
		assertTrue(new SkinManager.SkinDaoImpl().save(skin) > 0);
		assertEquals("蓝色海洋", new SkinManager.SkinDaoImpl().query(null).get(0).getName());
	}

	@Test
	public void helpAndAboutAreFetchedOnceThenShownFromTheCache() {
		home("13900000210");
		// Hit counts are read per path before opening. Each text is shown twice while its path
		// gets only one more hit, so the second showing comes from a cache. About is reached from
		// the charge screen's menu.
		int help = service.hits("appFun/GetHelp.jsp"), about = service.hits("appFun/About.jsp");
		open("帮助");
		assertEquals("如何回拨？\n输入号码后选择呼叫，稍候接听来电。", dialog());
		ok();
		open("帮助");
		assertEquals("如何回拨？\n输入号码后选择呼叫，稍候接听来电。", dialog());
		assertEquals(help + 1, service.hits("appFun/GetHelp.jsp"));

		open("充值");
		menu(R.id.about);
		assertEquals("回拨电话客户端1.0", dialog());
		ok();
		menu(R.id.about);
		assertEquals("回拨电话客户端1.0", dialog());
		assertEquals(about + 1, service.hits("appFun/About.jsp"));
	}

	@Test
	public void backClosesAScreenAndTheLastOneAsksToExit() {
		home("13900000220");
		open("充值");
		// Back on the charge screen returns to the grid. Back on the grid, the last screen, asks
		// to exit, as does the exit menu item, and OK kills the process.
		host.top().onBackPressed();
		assertEquals(GridHome.class, host.settle().getClass());
		host.top().onBackPressed();
		host.settle();
		assertEquals(string(R.string.sure_exit), dialog());

		menu(R.id.exit);
		assertEquals(string(R.string.sure_exit), dialog());
		ok();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withoutANetworkNoRequestIsSent() {
		home("13900000230");
		// A cached balance of 7.5 is saved and the active network removed: the screen shows the
		// network dialog and the cached balance, and the service gets no YESearch.do hit.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cm", "7.5").commit();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		int queries = service.hits("YESearch.do");
		open("查询余额");
		assertEquals(string(R.string.network_unavailable), dialog());
		assertEquals("账户余额：7.5", text(R.id.cm));
		assertEquals(queries, service.hits("YESearch.do"));
	}

	@Test
	public void theSkinReceiverClearsItsCacheWhenASkinPackageChanges() throws Exception {
		home("13900000240");
		Application app = RuntimeEnvironment.getApplication();
		// getSkins fills the installedSkin cache with one entry.
		assertEquals(1, SkinManager.getSkins(app).size());
		// A package with another name leaves the cache alone; the skin package with this process's
		// uid clears it.
		host.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		assertEquals(1, SkinManager.installedSkin.size());
		host.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorrito.hyt.skin.blue"))
				.putExtra(Intent.EXTRA_UID, Process.myUid()));
		assertEquals(0, SkinManager.installedSkin.size());
		SkinManager.getSkins(app);
		// After getSkins refills the cache, removing the app's own package clears it too.
		host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName())));
		assertEquals(0, SkinManager.installedSkin.size());
	}
}
