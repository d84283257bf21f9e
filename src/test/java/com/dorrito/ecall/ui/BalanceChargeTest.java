/*
 * Covers the balance query and card charging screens. It also covers two network cases: a query
 * sent through an HTTP proxy taken from a carrier APN, and a reply cut off before its declared
 * length. Balances come from the account object the service holds, so a test changes them directly
 * between queries.
 */
package com.dorrito.ecall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dorrito.hyt.R;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ContactsStandIn;
import standin.ServiceStandIn;

public class BalanceChargeTest extends AppCase {

	@Test
	public void showsAndSavesTheAccountsBalance() {
		ServiceStandIn.Account account = home("13900000100");
		// The query shows 12.50 as the balance and 5.00 as the trial amount, and saves them as the
		// cm and em preferences.
		account.charge = new BigDecimal("12.50");
		open("查询余额");
		assertEquals(string(R.string.check_balance_suc), toast());
		assertEquals("账户余额：12.50", text(R.id.cm));
		assertEquals("体验金额：5.00", text(R.id.em));
		assertEquals("本月暂无优惠", text(R.id.favor));
		assertEquals("12.50", pref("cm"));
		assertEquals("5.00", pref("em"));

		// The text shows the amount exactly as sent, so 20 stays "20", not "20.00".
		account.charge = new BigDecimal("20");
		menu(R.string.query);
		assertEquals("账户余额：20", text(R.id.cm));

		// After the password changes at the service, the next query fails with a dialog, and the
		// balance shown keeps its last value.
		account.pwd = "changed";
		menu(R.string.query);
		assertEquals("账号或密码错误", dialog());
		assertEquals("账户余额：20", text(R.id.cm));
	}

	@Test
	public void chargesWithACardOnlyWhenPaid() {
		ServiceStandIn.Account account = home("13900000110");
		open("充值", "电信充值卡");
		// With no fields filled in, the charge is refused with a toast. A face value of 15 is then
		// refused by the face-value check, while 50 passes it.
		menu(R.string.charging);
		assertEquals(string(R.string.err_charge_info), toast());
		type(R.id.input_cardno, "1234567890");
		type(R.id.input_card_pwd, "0000");
		type(R.id.input_faceValue, "15");
		menu(R.string.charging);
		assertEquals(string(R.string.tenTimes), toast());

		type(R.id.input_faceValue, "50");
		menu(R.string.charging);
		assertEquals("充值卡未支付，充值失败", dialog());
		// The request reached the service even though it was unpaid: payType 3 for the telecom
		// card, and the balance stays zero.
		Map<String, String> charge = service.charges.get(service.charges.size() - 1);
		assertEquals("3", charge.get("payType"));
		assertEquals("1234567890", charge.get("cardNo"));
		assertEquals(BigDecimal.ZERO, account.charge);

		// Once the service treats payment as made, the same charge succeeds and the dialog reports
		// the new balance of 50.
		service.setPaid(true);
		menu(R.string.charging);
		assertEquals("充值成功，账户余额50元", dialog());
	}

	/**
	 * The device's carriers, on the contacts stand-in's plumbing: one current APN, for the internet,
	 * with no name and no user.
	 */
	public static class Carriers extends ContactsStandIn {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor apns = new MatrixCursor(new String[] { "_id", "apn", "name", "user" });
			apns.addRow(new Object[] { 1, "cmnet", null, null });
			return apns;
		}
	}

	@Test
	public void checksTheBalanceThroughTheProxyOfAnApnWithoutUser() {
		home("13900000120");
		// Registers the carriers provider under the telephony authority, so APN lookups read that
		// one row.
		Robolectric.setupContentProvider(Carriers.class, "telephony");
		// service.address() has the form host:port. Both parts become the JVM's HTTP proxy
		// settings for this one query and are cleared in finally, so later tests connect directly.
		String[] proxy = service.address().split(":");
		System.setProperty("http.proxyHost", proxy[0]);
		System.setProperty("http.proxyPort", proxy[1]);
		try {
			open("查询余额");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(string(R.string.check_balance_suc), toast());
		assertEquals("账户余额：0", text(R.id.cm));
	}

	@Test
	public void aReplyCutOffMidwayIsANetworkError() throws Exception {
		home("13900000130");
		// This server declares 100 bytes but writes only the 11 of "r=1&rt=9.99" before closing.
		// The app must treat the short body as a network error and save no cm.
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, 100);
			ex.getResponseBody().write("r=1&rt=9.99".getBytes());
			ex.close();
		});
		cut.start();
		System.setProperty("ecall.service", "127.0.0.1:" + cut.getAddress().getPort());
		try {
			open("查询余额");
		} finally {
			// Restores the service address even when the query throws, because the base class sets
			// it only once per run.
			System.setProperty("ecall.service", service.address());
			cut.stop(0);
		}
		assertEquals(string(R.string.error_net_connect), dialog());
		assertNull(pref("cm"));
	}
}
