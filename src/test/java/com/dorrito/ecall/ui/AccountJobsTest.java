/*
 * Drives the account screens end to end through the app's own views. It covers first-run
 * registration, binding an already registered number, recovering the password, changing the bound
 * number and changing the password. Each test checks the toast or dialog the user sees, the saved
 * phoneNo, account and pwd preferences, and the account record held by the service.
 */
package com.dorrito.ecall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorrito.hyt.R;

import org.junit.Test;

import standin.ServiceStandIn;

public class AccountJobsTest extends AppCase {

	/**
	 * With no saved number, starting at FlushScreen settles on the setup screen; the cast fails if
	 * the app lands on any other screen.
	 */
	private SetupAccountActivity firstRun() {
		host.start(FlushScreen.class);
		return (SetupAccountActivity) host.settle();
	}

	@Test
	public void registersANewNumberAndEntersTheHomeGrid() {
		// An empty number is refused with the empty-number toast.
		firstRun();
		click(R.id.ok);
		assertEquals(string(R.string.err_empty_no), toast());

		type(R.id.inputno, "13900000001");
		click(R.id.ok);
		// Registration created this account at the service. The dialog must show its account and
		// password, and all three values must be saved as preferences.
		ServiceStandIn.Account account = service.account("13900000001");
		assertTrue(dialog(), dialog().contains("账号：" + account.account + "\n密码：" + account.pwd));
		assertEquals("13900000001", pref("phoneNo"));
		assertEquals(account.account, pref("account"));
		assertEquals(account.pwd, pref("pwd"));
		assertEquals(GridHome.class, ok().getClass());
	}

	@Test
	public void aBoundNumberIsBoundToItsAccountWithThePassword() {
		// Registered beforehand, so the setup screen finds the number taken and moves to the
		// rebind screen with number and account filled in.
		ServiceStandIn.Account account = service.register("13900000002");
		firstRun();
		type(R.id.inputno, "13900000002");
		click(R.id.ok);
		assertTrue(dialog().contains("(" + account.account + ")"));
		assertTrue(ok() instanceof ReBindAccountActivity);
		assertEquals("13900000002", text(R.id.cellno));
		assertEquals(account.account, text(R.id.account));

		// The password is still empty on every bind, yet the messages change as fields are
		// cleared. This shows the check order is number, then account, then password, with the
		// first empty field in that order reported.
		menu(R.string.bind);
		assertEquals(string(R.string.err_empty_pwd), toast());
		type(R.id.account, "");
		menu(R.string.bind);
		assertEquals(string(R.string.err_empty_account), toast());
		type(R.id.cellno, "");
		menu(R.string.bind);
		assertEquals(string(R.string.err_empty_no), toast());

		type(R.id.cellno, "13900000002");
		type(R.id.account, account.account);
		// Picks a password that differs from the real one, whichever of the two the service
		// assigned.
		type(R.id.pwd, "000000".equals(account.pwd) ? "111111" : "000000");
		menu(R.string.bind);
		assertEquals("账号或密码错误", dialog());
		// A bind the service refuses leaves phoneNo unsaved.
		assertNull(pref("phoneNo"));

		type(R.id.pwd, account.pwd);
		menu(R.string.bind);
		assertEquals("13900000002", pref("phoneNo"));
		assertEquals(account.account, pref("account"));
		assertEquals(account.pwd, pref("pwd"));
		assertEquals(GridHome.class, ok().getClass());
	}

	@Test
	public void findsThePasswordOfTheAccount() {
		ServiceStandIn.Account account = home("13900000003");
		open("账户管理", "账号绑定");
		// The password field is cleared first to show that finding the password does not need it;
		// the password found is also saved.
		type(R.id.pwd, "");
		menu(R.string.find_pwd);
		assertTrue(dialog().contains(account.pwd));
		assertEquals(account.pwd, pref("pwd"));
	}

	@Test
	public void changesTheBoundNumber() {
		ServiceStandIn.Account account = home("13900000004");
		open("账户管理", "修改主号");
		assertEquals(string(R.string.new_chief), text(R.id.telnote));
		// Only the new number is asked for on this screen; the view for an existing number stays
		// hidden.
		assertEquals(View.GONE, host.top().findViewById(R.id.existno).getVisibility());
		type(R.id.inputno, "13900000040");
		click(R.id.ok);
		assertEquals("绑定成功", dialog());
		assertEquals("13900000040", pref("phoneNo"));
		// The service moved the same account object to the new number rather than creating
		// another.
		assertSame(account, service.account("13900000040"));

		// Later requests carry the new number: the service accepts a call from it.
		assertTrue(ok() instanceof ManageAccountActivity);
		host.top().onBackPressed();
		host.settle();
		open("电话", "双方通话");
		type(R.id.input_phoneno, "13900000041");
		menu(R.string.talk);
		assertEquals("13900000040", service.calls.get(service.calls.size() - 1).get("cm"));
	}

	@Test
	public void changesThePasswordWhenTheOldOneIsRight() {
		ServiceStandIn.Account account = home("13900000005");
		open("账户管理", "修改密码");
		// An empty old password, an empty new one and a mismatched confirmation are each refused
		// with their own toast. A wrong old password then gets the service's dialog and leaves pwd
		// unchanged.
		menu(R.string.modify);
		assertEquals(string(R.string.err_no_old_pwd), toast());
		type(R.id.pwd_ori, "x");
		menu(R.string.modify);
		assertEquals(string(R.string.err_no_new_pwd), toast());
		type(R.id.pwd_new, "654321");
		type(R.id.confirm, "654320");
		menu(R.string.modify);
		assertEquals(string(R.string.err_differ_pwd), toast());

		type(R.id.confirm, "654321");
		menu(R.string.modify);
		assertEquals("原密码错误", dialog());
		assertEquals(account.pwd, pref("pwd"));

		type(R.id.pwd_ori, account.pwd);
		menu(R.string.modify);
		assertEquals("密码修改成功", dialog());
		assertEquals("654321", pref("pwd"));
		// A successful change updates both the saved preference and the service's record.
		assertEquals("654321", account.pwd);
	}
}
