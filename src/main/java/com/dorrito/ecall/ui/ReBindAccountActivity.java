/*
 * Form for binding a phone number, account and password, or for asking the server to recover the
 * password. Menu items send QUERY_CIPHER or CHIEF_NO once the required fields are filled. On
 * success the reply saves the values in AppContext and shared preferences, preferring a password
 * found in the reply text. The reply is then shown in a dialog whose button enters the app or
 * closes the screen.
 */
package com.dorrito.ecall.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.ecall.util.http.request.Request.RequestId;
import com.dorrito.hyt.R;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReBindAccountActivity extends SuperEcallActivity {
	private EditText no, account,pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitleContentView(R.layout.saveaccount);
		initComp();
	}
	@Override
	protected void initComp() {
		no = (EditText) findViewById(R.id.cellno);
		account = (EditText) findViewById(R.id.account);
		pwd = (EditText) findViewById(R.id.pwd);
		
		// Number and account are prefilled from the intent extras; the password always starts
		// empty.
		setValue(no, "phoneNo", getIntent().getStringExtra("phoneNo"));
		setValue(account, "account", getIntent().getStringExtra("account"));
		setValue(pwd, "pwd", "");
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids double as menu item ids, so the switches below compare against the
		// same ids.
		menu.add(0,R.string.bind,0,R.string.bind);
		menu.add(0,R.string.find_pwd,0,R.string.find_pwd);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onHttpResponse(RequestId reqId, Message msg) {
		super.onHttpResponse(reqId, msg);
		final Properties pro = (Properties) msg.body;
		// Only what == 1 counts as success. Other values skip saving but still show the rt text.
		final boolean suc = 1 == msg.what;
		if (suc) {
			AppContext.getIns().phoneNo = getText(no);
			AppContext.getIns().account = getText(account);
			// When rt holds the recovery pattern, the password it contains replaces the typed one.
			String findPwd = findPwd(pro.getProperty("rt"));
			AppContext.getIns().pwd = findPwd == null ? getText(pwd):findPwd;
			LogicFacade.toSharedPreferences("phoneNo", AppContext.getIns().phoneNo);
			LogicFacade.toSharedPreferences("account", AppContext.getIns().account);
			LogicFacade.toSharedPreferences("pwd", AppContext.getIns().pwd);
		}
		showDialog(pro.getProperty("rt"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				// Enters the app only when the title equals the app title and this request
				// succeeded or a phone number is already saved. Otherwise it closes. Failed
				// replies also get the CANCEL_DFT button.
				if (getTitle().equals(getString(R.string.title)) &&
						(suc || LogicFacade.fromSharedPreferences("phoneNo", null) != null)) {
					enterApp();
				} else {
					finish();
				}
			}
		},suc?null:CANCEL_DFT);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.string.find_pwd:
		case R.string.bind:
			sendRequest(item.getItemId());
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	private String findPwd(String ret) {
		// The greedy group takes everything from the first colon up to the last marker. For
		// example "pwd:abc体验" gives "abc", and text with no match gives null.
		Matcher m = Pattern.compile(":(.*)体验").matcher(ret);
		return m.find()? m.group(1):null;
	}
	
	public void sendRequest(int type) {
		switch(type) {
		case R.string.find_pwd:
			// The checks short-circuit, so the first empty field stops the request. Recovery needs
			// number and account; binding also needs the password.
			if (isFilled(no, getString(R.string.err_empty_no))
					&& isFilled(account, getString(R.string.err_empty_account))) {
				showProgressDialog("");
				sendRequest(new HttpRunner(this, new Request(RequestId.QUERY_CIPHER.setArgs(getText(account),getText(no)))));
			}
			break;
		case R.string.bind:
			if (isFilled(no, getString(R.string.err_empty_no))
					&& isFilled(account, getString(R.string.err_empty_account))
					&& isFilled(pwd, getString(R.string.err_empty_pwd))) {
				showProgressDialog("");
				sendRequest(new HttpRunner(this, new Request(RequestId.CHIEF_NO.setArgs(getText(account),getText(pwd),getText(no)))));
			}
			break;
		}
	}
}
