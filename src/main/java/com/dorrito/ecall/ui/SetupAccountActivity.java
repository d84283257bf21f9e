/*
 * Collects a phone number and sends it either to REGISTER or, when the title equals modify_chief,
 * to CHIEF_NO together with the stored account and pwd. A successful reply copies the number, and
 * for registration the account and password, into AppContext and shared preferences, and sets
 * result 200. A REGISTER reply of -2 puts the number and account into this activity's intent and
 * opens ReBindAccountActivity with that intent.
 */
package com.dorrito.ecall.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.util.Properties;

public class SetupAccountActivity extends SuperEcallActivity implements View.OnClickListener {
	private EditText inputNo;
	/**
	 * True only when the activity title equals the modify_chief string; it hides the existno
	 * button and chooses CHIEF_NO over REGISTER.
	 */
	private boolean modifyChief;

	private void bindNo() {
		// Reuses this activity's intent, including extras set on a -2 reply, with request code 0.
		startActivityForResult(getIntent().setClass(SetupAccountActivity.this, ReBindAccountActivity.class), 0);
	}

	protected void initComp() {
		inputNo = (EditText) findViewById(R.id.inputno);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);
		modifyChief = getTitle().equals(getString(R.string.modify_chief));
		if (modifyChief) {
			ok.setWidth(AppContext.getIns().width / 5);
			((TextView) findViewById(R.id.telnote)).setText(R.string.new_chief);
			findViewById(R.id.existno).setVisibility(View.GONE);
		} else {
			Button existNo = (Button) findViewById(R.id.existno);
			existNo.setOnClickListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// With no saved phone number the app exits instead of returning; otherwise the caller gets
		// result 200.
		if ("".equals(LogicFacade.fromSharedPreferences("phoneNo", ""))) {
			exit();
		} else {
			setResult(200);
			super.onBackPressed();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			sendRequest();
		} else {
			bindNo();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCustomTitleContentView(R.layout.setaccount);
		initComp();
	}

	@Override
	public void onHttpResponse(Request.RequestId reqId, final Message msg) {
		super.onHttpResponse(reqId, msg);
		// Every response body is read as Properties, whatever the request.
		final Properties pro = (Properties) msg.body;
		switch (reqId) {
			case CHIEF_NO: {
				// CHIEF_NO reports success with 1, while other requests use 0.
				final boolean suc = 1 == msg.what;
				if (suc) {
					LogicFacade.toSharedPreferences("phoneNo", AppContext.getIns().phoneNo = getText(inputNo));
				}
				showDialog(pro.getProperty("rt"), suc);
			}
				break;
			default:
				final boolean suc = msg.what == 0;
				switch (msg.what) {
					case 0:
						AppContext.getIns().account = pro.getProperty("a");
						AppContext.getIns().pwd = pro.getProperty("ap");
						LogicFacade.toSharedPreferences("phoneNo", AppContext.getIns().phoneNo = getText(inputNo));
						LogicFacade.toSharedPreferences("account", AppContext.getIns().account);
						LogicFacade.toSharedPreferences("pwd", AppContext.getIns().pwd);
						setResult(200);
						break;
					// -2 leads to the rebind screen, so the number and the returned "a" are passed
					// along in the intent.
					case -2:
						AppContext.getIns().phoneNo = getText(inputNo);
						getIntent().putExtra("phoneNo", AppContext.getIns().phoneNo);
						getIntent().putExtra("account", pro.getProperty("a"));
						break;
				}
				// On failure each full-width comma gets wrong(pro) placed before it, e.g. rt "x，y"
				// with "a"="7" gives "x(7)，y"; on success the account and password lines are
				// appended.
				String note = pro.getProperty("rt").replace("，", suc ? "，" : (wrong(pro) + "，"))
						+ (suc ? "！\n" + getString(R.string.account) + "：" + AppContext.getIns().account + "\n"
								+ getString(R.string.pwd) + "：" + AppContext.getIns().pwd : "");
				showDialog(R.string.note, note, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (-2 == msg.what) {
							bindNo();
						} else if (suc) {
							enterApp();
						} else {
							finish();
						}
					}
				}, CANCEL_DFT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setValue(inputNo, "phoneNo", AppContext.getIns().phoneNo);
	}

	protected void sendRequest() {
		if (isFilled(inputNo, getString(R.string.err_empty_no))) {
			String no = getText(inputNo);
			// A number equal to the saved one finishes at once with result 200 and sends no
			// request.
			if (no.equals(LogicFacade.fromSharedPreferences("phoneNo", ""))) {
				setResult(200);
				finish();
			} else if (!modifyChief) {
				showProgressDialog(R.string.applying);
				sendRequest(new HttpRunner(this, new Request(Request.RequestId.REGISTER.setArgs(no))));
			} else {
				showProgressDialog("");
				sendRequest(new HttpRunner(this, new Request(Request.RequestId.CHIEF_NO.setArgs(AppContext.getIns().account,
						AppContext.getIns().pwd, no))));
			}
		}
	}

	/**
	 * Returns "a" wrapped in parentheses, or an empty string when the property is missing.
	 */
	private String wrong(Properties pro) {
		String a = pro.getProperty("a");
		return a == null ? "" : "(" + a + ")";
	}
}
