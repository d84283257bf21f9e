/*
 * Shows the charge, experience and present balances. It first shows values cached in shared
 * preferences, then queries the server shortly after creation and on each menu press. Successful
 * responses refresh both the screen and the cache; failures show the server's "rt" text in a
 * dialog.
 */
package com.dorrito.ecall.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.util.Properties;

public class CheckBalanceActivity extends SuperEcallActivity {

	private TextView chargeMoney;
	private TextView experienceMoney;
	private TextView presentMoney;
	private TextView favor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitleContentView(R.layout.balance);
		initComp();

		// The first query runs 50 ms after onCreate through the inherited handler, not inside
		// onCreate itself.
		handler.postDelayed(new Runnable() {
			public void run() {
				CheckBalanceActivity.this.sendRequest();
			}
		}, 50);

	}

	protected void initComp() {
		chargeMoney = (TextView) findViewById(R.id.cm);
		experienceMoney = (TextView) findViewById(R.id.em);
		presentMoney = (TextView) findViewById(R.id.pm);
		favor = (TextView) findViewById(R.id.favor);
		initValue();
	}

	@Override
	public void sendRequest() {
		showProgressDialog(R.string.query_balance);
		sendRequest(new HttpRunner(this, new Request(Request.RequestId.CHECK_BALANCE)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.query, 0, R.string.query);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.query:
			sendRequest();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Cached values default to "0.0" when nothing has been stored yet.
	 */
	private void initValue() {
		setValue(chargeMoney, getString(R.string.cm)
				+ LogicFacade.fromSharedPreferences("cm", "0.0"));
		setValue(experienceMoney, getString(R.string.em)
				+ LogicFacade.fromSharedPreferences("em", "0.0"));
		setValue(presentMoney, getString(R.string.pm)
				+ LogicFacade.fromSharedPreferences("pm", "0.0"));
	}

	/**
	 * On success, "rt" is always the charge balance.
	 */
	@Override
	public void onHttpResponse(Request.RequestId reqId, Message msg) {
		super.onHttpResponse(reqId, msg);
		Properties pro = (Properties) msg.body;
		if (1 == msg.what) {
			showToast(R.string.check_balance_suc);

			String value = pro.getProperty("rt");
			setValue(chargeMoney, getString(R.string.cm) + value);
			LogicFacade.toSharedPreferences("cm", value);

			// Experience and present balances are updated, and cached, only when the response
			// holds a non-empty value, so the cached figure otherwise stays visible.
			if (null != (value = pro.getProperty("eM")) && !"".equals(value)) {
				LogicFacade.toSharedPreferences("em", value);
				setValue(experienceMoney, getString(R.string.em) + value);
			}

			if (null != (value = pro.getProperty("pM")) && !"".equals(value)) {
				LogicFacade.toSharedPreferences("pm", value);
				setValue(presentMoney, getString(R.string.pm) + value);
			}

			// The favor text comes from "R", or from "R200" when "R" is missing, with its first
			// three characters dropped: "abcXYZ" shows as "XYZ".
			value = pro.getProperty("R");
			if (null == value) {
				value = pro.getProperty("R200");
			}
			if (null != value) {
				setValue(favor, value.substring(3));
			}
		} else {
			showDialog(pro.getProperty("rt"), false);
		}
	}
}
