/*
 * Form for topping up with a card. The menu item or sendRequest checks the card number, card
 * password and face value, then sends a CHARGE request. The server's "rt" text is shown in a
 * dialog together with the success flag.
 */
package com.dorrito.ecall.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.util.Properties;

public class ChargingActivity extends SuperEcallActivity {
	private EditText cardNo;
	private EditText cardPwd;
	private EditText faceValue;

	/**
	 * All three fields must be filled; an empty message is passed, so no field-specific text is
	 * given here.
	 */
	private boolean checkData() {
		return (isFilled(cardNo, "")) && (isFilled(cardPwd, ""))
				&& (isFilled(faceValue, ""));
	}

	@Override
	public void sendRequest() {
		if (checkData()) {
			// The face value must be digits ending in 0, so "50" and "0" pass and "55" fails.
			if (!getText(faceValue).matches("\\d*0")) {
				showToast(R.string.tenTimes);
			}else {
				showProgressDialog("");
				// The first argument is the "idx" extra from the launching intent.
				sendRequest(new HttpRunner(this, new Request(Request.RequestId.CHARGE
						.setArgs(getIntent().getStringExtra("idx"),
								getText(cardNo), getText(cardPwd),
								getText(faceValue)))));
			}
		} else {
			showToast(R.string.err_charge_info);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitleContentView(R.layout.charging);
		initComp();
	}

	protected void initComp() {
		cardNo = (EditText) findViewById(R.id.input_cardno);
		cardPwd = (EditText) findViewById(R.id.input_card_pwd);
		faceValue = (EditText) findViewById(R.id.input_faceValue);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.charging, 0, R.string.charging);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onHttpResponse(Request.RequestId reqId, Message msg) {
		super.onHttpResponse(reqId, msg);
		Properties pro = (Properties) msg.body;
		showDialog(pro.getProperty("rt"), 1 == msg.what);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.charging:
			sendRequest();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returns true only for the charging item; other items go to the superclass.
		return true;
	}

}
