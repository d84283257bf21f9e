/*
 * Password change form. The menu item triggers sendRequest, which runs checkData and then sends a
 * MODIFY_CIPHER request with the old and new passwords. On success, the response handler stores
 * the new password both in AppContext and in shared preferences, and the "rt" text is shown in a
 * dialog either way.
 */
package com.dorrito.ecall.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.util.Properties;

public class CipherRevisionActivity extends SuperEcallActivity {
	private EditText oldPwd;
	private EditText newPwd;
	private EditText confirmPwd;

	/**
	 * Checks in order (old password empty, new password empty, confirmation mismatch) and reports
	 * only the first failure, moving focus to the field concerned.
	 */
	private boolean checkData() {
		if ("".equals(getText(oldPwd))) {
			showToast(getString(R.string.err_no_old_pwd));
			oldPwd.requestFocus();
			return false;
		} else if ("".equals(getText(newPwd))) {
			showToast(getString(R.string.err_no_new_pwd));
			newPwd.requestFocus();
			return false;
		} else if (!getText(newPwd).equals(confirmPwd.getText().toString())) {
			showToast(getString(R.string.err_differ_pwd));
			confirmPwd.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitleContentView(R.layout.cipher);
		initComp();
	}

	protected void initComp() {
		this.oldPwd = (EditText) findViewById(R.id.pwd_ori);
		this.newPwd = (EditText) findViewById(R.id.pwd_new);
		this.confirmPwd = (EditText) findViewById(R.id.confirm);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.modify, 0, R.string.modify);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.modify:
			sendRequest();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returns true only for the modify item; other items go to the superclass.
		return true;
	}

	@Override
	protected void sendRequest() {
		if (checkData()) {
			showProgressDialog("");
			sendRequest(new HttpRunner(this,
					new Request(Request.RequestId.MODIFY_CIPHER.setArgs(
							this.getText(oldPwd), getText(newPwd)))));
		}

	}

	@Override
	public void onHttpResponse(Request.RequestId reqId, Message msg) {
		// A what value of 1 means success.
		super.onHttpResponse(reqId, msg);
		Properties pro = (Properties) msg.body;
		Log.i("i", pro.toString());
		boolean suc = 1 == msg.what;
		if (suc) {
			// The assignment stores the new password in AppContext and passes the same value to
			// shared preferences under "pwd".
			LogicFacade.toSharedPreferences("pwd", AppContext
					.getIns().pwd = getText(newPwd));
		}
		showDialog(pro.getProperty("rt"), suc);
	}
}
