/*
 * Base class for the app's activities: it supplies a skinned resource context, a shared static
 * stack of live activities, and helpers for dialogs, toasts and HTTP requests. Each activity
 * pushes itself onto the stack in onResume and leaves it in onDestroy, and enterApp and
 * killPackage walk that stack to finish activities. setContentView inflates through the skin
 * context, recolours the widgets, sets background and title, and remembers the layout so
 * onSkinChanged can rebuild it and call the subclass's initComp. Requests run on a thread pool
 * behind a cancelable wait dialog, and help and about replies are cached in AppContext.
 */
package com.dorrito.ecall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.service.DBHelper;
import com.dorrito.ecall.service.PhoneBookHelper;
import com.dorrito.ecall.util.SkinManager;
import com.dorrito.ecall.util.http.HttpListener;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.ThreadPool;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.ecall.util.http.request.Request.RequestId;
import com.dorrito.hyt.R;

import java.util.Stack;

public abstract class SuperEcallActivity extends Activity implements
		HttpListener {
	static {
		CANCEL_DFT = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		OK_DFT = SuperEcallActivity.CANCEL_DFT;
	}
	protected static final String BG_COLOR_VALUE = "bg";
	/**
	 * Shared by every activity: created once in onCreate through SkinManager, read by
	 * getLayoutInflater and getResources, and cleared by killPackage.
	 */
	protected static Context skinContext;
	protected static final String TAG = "ecall";
	/**
	 * Ids passed to showDialog(int) and handled in onCreateDialog.
	 */
	private static final int EXIT = -1;
	private static final int WAIT = 1;
	protected static OnClickListener CANCEL_DFT;
	/**
	 * Holds each activity that has been resumed and not yet destroyed; pushCurrent creates it on
	 * the first push.
	 */
	private static Stack<Activity> stack;
	protected static final Handler handler = new Handler();
	protected static OnClickListener OK_DFT;
	/**
	 * Last dialog built by the show helpers or the wait dialog; dismissDialog cancels it.
	 */
	private AlertDialog dialog;
	protected boolean exitAsked;
	private int layoutResID;
	protected HttpRunner requestWorker;
	/**
	 * Skin context this activity's views were built with; onResume compares it with skinContext to
	 * detect a skin change made elsewhere.
	 */
	private Context skinCurrent;
	/**
	 * Set by showProgressDialog before the WAIT dialog is created; null means only the default
	 * waiting text.
	 */
	private String waitMessage;
	
	/**
	 * Button listener that acts like the Back key, so it either finishes this activity or asks to
	 * exit.
	 */
	protected final OnClickListener FINISH = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			onBackPressed();

		}

	};

	/**
	 * 结束除GridHome之外所有的Activity。
	 */
	private void clear() {
		// GridHome is kept because enterApp has just started it and it must survive.
		for (Activity activity : stack) {
			if (!activity.getClass().equals(GridHome.class)) {
				activity.finish();
			}
		}
	}

	public void dismissDialog() {

		// cancel rather than dismiss, so for the wait dialog its cancel listener runs and aborts
		// the pending request.
		if (dialog != null && dialog.isShowing()) {

			dialog.cancel();

		}

	}

	/**
	 * 进入网格首页
	 */
	protected void enterApp() {
		// CLEAR_TOP closes activities above an existing GridHome; clear then finishes any other
		// stacked activities.
		startActivity(new Intent(this, GridHome.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		clear();
	}

	protected void exit() {
		showDialog(EXIT);
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		// Inflating from the skin context makes layouts pick up the skin's resources.
		return LayoutInflater.from(skinContext);
	}

	@Override
	public Resources getResources() {
		// Falls back to the activity's own resources while no skin context exists or when the skin
		// context is itself one of these activities.
		return skinContext == null || skinContext instanceof SuperEcallActivity ? super
				.getResources() : skinContext.getResources();
	}

	protected String getText(TextView et) {

		return et.getText().toString().trim();

	}

	/**
	 * Returns true when the trimmed text is non-empty, so "  " counts as empty; otherwise shows
	 * defNote as a toast when it has non-blank text and focuses the view.
	 */
	protected boolean isFilled(TextView view, String defNote) {

		boolean filled;

		if (!"".equals(getText(view))) {

			filled = true;

		} else {

			if (defNote != null && !"".equals(defNote.trim())) {

				showToast(defNote);

			}

			view.requestFocus();

			filled = false;

		}

		return filled;

	}

	public boolean isPortrait() {

		return Configuration.ORIENTATION_PORTRAIT == getResources()
				.getConfiguration().orientation;

	}

	protected void killPackage() {
		// When LogicFacade.killPackage returns false, stacked activities are finished from the top
		// down; shared database, phone book, AppContext and skin are released before killProcess,
		// since nothing runs after it.
		if (!LogicFacade.killPackage()) {
			for (int i = stack.size() - 1; i > -1; i--) {
				stack.get(i).finish();
			}
		}
		DBHelper.getDB(this).closeDatabase();
		SettingActivity.clearRequestState();
		PhoneBookHelper.closePhoneBook();
		AppContext.setIns(null);
		skinContext = null;
		Process.killProcess(Process.myPid());
		
	}
	
	@Override
	public void onBackPressed() {
		// With more than one activity open this one just finishes; the last one asks for exit
		// confirmation instead.
		if(1 < LogicFacade.activities()) {
			finish();
		} else {
			exit();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// AppContext's model is refreshed before the framework applies the new configuration.
		AppContext.getIns().setModel();	
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.current = this;
		// Restores the AppContext saved by onSaveInstanceState under "data".
		if (savedInstanceState != null) {
			AppContext.setIns((AppContext) savedInstanceState
					.getParcelable("data"));
		}
		/* 风格:如果没有初始化，则为默认值 */
		if (skinContext == null) {
			skinContext = SkinManager.initSkinContext(SuperEcallActivity.this);
			Log.v("init skinId:", LogicFacade.fromSharedPreferences(SkinManager.SKIN,
					"skinid"));
		}
		// Records the skin this activity starts with, for the check in onResume.
		skinCurrent = skinContext;
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog rtnValue = null;

		switch (id) {

		case EXIT:
			// Confirming kills the whole process through killPackage; cancelling resets exitAsked
			// and closes the dialog.
			rtnValue = new AlertDialog.Builder(this)
					.setTitle(R.string.note)
					.setMessage(R.string.sure_exit)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									killPackage();
								}
							})
					.setNegativeButton(R.string.cancel, new OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialoginterface, int i) {
							SuperEcallActivity.this.exitAsked = false;
							SuperEcallActivity.this.dismissDialog(EXIT);
						}

					}).setCancelable(true).setIcon(R.drawable.icon).create();

			break;
		case WAIT:
			ProgressDialog waitDialog = new ProgressDialog(this);
			// Kept in dialog so dismissDialog can cancel it once a response or error arrives.
			dialog = waitDialog;
			waitDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Removing the dialog makes the next showDialog(WAIT) call onCreateDialog
					// again, so a new waitMessage takes effect.
					SuperEcallActivity.this.removeDialog(WAIT);
					// Only a worker that is still running is cancelled; subclasses react through
					// onDialogCancel.
					if (requestWorker != null && !requestWorker.isFinished()) {
						requestWorker.cancel();
						requestWorker = null;
					}
					onDialogCancel();
				}
			});
			// For example waitMessage "Loading" gives "Loading, " followed by the waiting string.
			waitDialog.setMessage(waitMessage == null ? getString(R.string.waiting)
					: waitMessage + ", " + getString(R.string.waiting));
			waitDialog.setCancelable(true);
			waitDialog.setIcon(android.R.drawable.ic_dialog_alert);
			rtnValue = waitDialog;
			break;
		default:
			break;
		}

		return rtnValue;

	}

	/**
	 * 等待对话框被取消后调用
	 */
	protected void onDialogCancel() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.general, menu);

		return true;

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Keeps the stack limited to live activities.
		stack.remove(this);

	}
	
	@Override
	public void onHttpError(String error) {

		// The wait dialog is closed first, then the error is shown with an OK button that only
		// closes.
		dismissDialog();
		showDialog(error, OK_DFT, null);

	}

	@Override
	public void onHttpResponse(RequestId reqId, Message msg) {

		// A message with neither body nor extra is rejected before any dialog handling.
		if (msg.body == null && msg.extra == null) {
			throw new NullPointerException("body is null");
		}
		dismissDialog();
		switch (reqId) {
		case HELP:
			// what == 1 means the body holds the text; it is cached in AppContext without its last
			// character, so "Help!" is stored as "Help" and later showHelp calls skip the request.
			if (1 == msg.what) {
				String ret = msg.body.toString();
				showDialog(R.string.help, AppContext.getIns().helpTxt = ret
						.substring(0, ret.length() - 1), OK_DFT, null);
			} else {
				showDialog(R.string.help, msg.extra, OK_DFT, null);
			}
			throw new RuntimeException(reqId.name());
		case ABOUT:
			if (1 == msg.what) {
				String ret = msg.body.toString();
				showDialog(R.string.about, AppContext.getIns().aboutText = ret
						.substring(0, ret.length() - 1), OK_DFT, null);
			} else {
				showDialog(R.string.about, msg.extra, OK_DFT, null);
			}
			throw new RuntimeException(reqId.name());
		default:
			break;
		}
	}

	/**
	 * The message is always the aboutText string with the given view below it; a button gets a
	 * label only when its listener is given.
	 */
	public void showAutoLinkDialog(final int titleId, final View view,
			final OnClickListener positive, final OnClickListener negative) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				dialog = new AlertDialog.Builder(SuperEcallActivity.this)
						.setMessage(
								SuperEcallActivity.this
										.getString(R.string.aboutText))
						.setPositiveButton(
								positive == null ? "" : getString(R.string.sure),
								positive)
						.setNegativeButton(
								negative == null ? "" : getString(R.string.cancel),
								negative).setIcon(R.drawable.icon)
						.setTitle(titleId).setView(view).show();

			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.help:
			showHelp();
			break;
		case R.id.about:
			showAbout();
			break;
		case R.id.exit:
			showDialog(EXIT);
			break;
		}

		return false;
	}

	void showHelp() {
		// Uses the cached text when present; otherwise shows the wait dialog and requests it, and
		// onHttpResponse shows the reply.
		if (AppContext.getIns().helpTxt != null) {
			showDialog(R.string.help, AppContext.getIns().helpTxt, OK_DFT, null);
		} else {
			showProgressDialog("");
			sendRequest(new HttpRunner(this, new Request(RequestId.HELP)));
		}
	}

	protected void showAbout() {
		if (AppContext.getIns().aboutText != null) {
			showDialog(R.string.about, AppContext.getIns().aboutText, OK_DFT,
					null);
		} else {
			showProgressDialog("");
			sendRequest(new HttpRunner(this, new Request(RequestId.ABOUT)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.current = this;
		// Another activity switched the skin since this one built its views, so they are rebuilt.
		if (skinContext != skinCurrent) {
			onSkinChanged();
		}
		// The contains check stops repeated resumes from pushing the same activity twice.
		pushCurrent();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// AppContext is saved only when LogicFacade reports no activities.
		if (LogicFacade.activities() == 0) {
			outState.putParcelable("data", AppContext.getIns());
		}
		super.onSaveInstanceState(outState);
	}

	protected void onSkinChanged() {
		Log.i(TAG, "onSkinChanged:" + skinContext);
		// Re-inflates with the new skin, then updates skinCurrent so onResume does not rebuild
		// again, then lets the subclass rebind its views.
		setContentView(layoutResID);
		skinCurrent = skinContext;
		initComp();
	}

	private void pushCurrent() {
		if (stack == null) {
			stack = new Stack<Activity>();
		}
		if (!stack.contains(this)) {
			stack.push(this);
		}
	}

	protected void sendRequest() {
	}

	protected void sendRequest(HttpRunner httprunner) {
		// A null runner is ignored; otherwise it is stored so cancelling the wait dialog can stop
		// it, and run off the UI thread.
		if (httprunner == null) {
			return;
		}
		requestWorker = httprunner;
		ThreadPool.submit(httprunner);
	}

	protected void setBackground() {
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
	}

	/**
	 * Order matters: RadioButton and EditText are TextView subclasses, so testing TextView first
	 * would give them the generic colour; ViewGroups are walked recursively.
	 */
	protected void setCompColor(View view) {
		if (view instanceof RadioButton) {
			((RadioButton) view).setTextColor(getResources().getColor(
					R.color.textColor));
		} else if (view instanceof Button) {
			((Button) view).setTextColor(getResources().getColor(
					R.color.bubble_dark_background));
		} else if (view instanceof EditText) {
			((EditText) view).setTextColor(getResources().getColor(
					R.color.editColor));
			view.setBackgroundResource(R.drawable.edit_selector);
		} else if (view instanceof TextView) {
			((TextView) view).setTextColor(getResources().getColor(
					R.color.textColor));
		} else if (view instanceof ViewGroup) {
			setCompColor((ViewGroup) view);
		}
	}

	private void setCompColor(ViewGroup root) {
		View view;
		for (int i = 0; i < root.getChildCount(); i++) {
			view = root.getChildAt(i);
			setCompColor(view);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		this.layoutResID = layoutResID;
		// Inflated through the skin inflater; the layout must contain Layout001, title and ct,
		// which the following calls look up.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
		setCompColor((ViewGroup) findViewById(R.id.Layout001));
		setBackground();
		setTitle();
	}

	public void setCustomTitleContentView(int layoutId) {
		// The Android window feature must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
	}

	private void setTitle() {
		// A "title" intent extra overrides the default title string.
		String item = getIntent().getStringExtra("title");
		setTitle(item == null ? getString(R.string.title) : item);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The title is also written into the layout's own header view with a white colour and
		// header background.
		TextView tv = (TextView) findViewById(R.id.title);
		findViewById(R.id.ct)
				.setBackgroundResource(R.drawable.pageheader);
		tv.setTextColor(Color.WHITE);
		tv.setText(title);
	}

	public void setValue(final TextView view, final CharSequence content) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An EditText is cleared and the content appended, with null turned into empty
				// text; other views take setText directly before being recoloured.
				if (view instanceof EditText) {
					view.setText(null);
					view.append(content == null ? "" : content);
				} else {
					view.setText(content);
				}
				setCompColor(view);
			}

		});
	}

	protected void setValue(TextView view, String key, String dftValue) {
		// The stored preference is shown, or dftValue when none is stored.
		String value = LogicFacade.fromSharedPreferences(key, dftValue);
		view.setText(value);
	}

	protected void showDialog(int id, OnClickListener ok, OnClickListener cancel) {
		showDialog(getString(id), ok, cancel);
	}

	public Dialog showDialog(final int titleId, final String msg,
			final boolean suc) {
		// On success only OK appears, acting like Back; on failure a Cancel that only closes is
		// added.
		return showDialog(titleId, msg, FINISH, suc ? null : CANCEL_DFT);
	}

	public Dialog showDialog(final String msg, final boolean suc) {
		return showDialog(suc ? R.string.note : R.string.error, msg, suc);
	}

	public Dialog showDialog(final int titleId, final String msg,
			final OnClickListener ok, final OnClickListener cancel) {

		// The dialog is built in the posted runnable, so the return value is whatever the dialog
		// field holds when this method returns.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				dialog = new AlertDialog.Builder(SuperEcallActivity.this)
						.setMessage(msg)
						.setPositiveButton(
								ok == null ? "" : getString(R.string.sure),
								ok)
						.setNegativeButton(
								cancel == null ? "" : getString(R.string.cancel),
								cancel).setIcon(R.drawable.icon)
						.setTitle(titleId).show();

			}

		});
		return dialog;
	}

	public Dialog showDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new AlertDialog.Builder(SuperEcallActivity.this)
						.setMessage(msg).show();
			}
		});
		return dialog;
	}

	public Dialog showDialog(String msg, OnClickListener ok,
			OnClickListener cancel) {
		return showDialog(R.string.note, msg, ok, cancel);
	}

	protected abstract void initComp();

	protected void showProgressDialog(int waitId){
		showProgressDialog(getString(waitId));
	}
	
	public void showProgressDialog(final String msg) {
		// Null or blank msg becomes null so the WAIT dialog shows only the default waiting text.
		waitMessage = msg == null || msg.trim().equals("") ? null : msg;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(WAIT);
			}
		});
	}

	public void showSingleChoiceDialog(final String title,
			final String[] items, final OnClickListener onItemClick) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first item starts selected, and the same listener receives item clicks and
				// the OK button.
				new AlertDialog.Builder(SuperEcallActivity.this)
						.setSingleChoiceItems(items, 0, onItemClick)
						.setPositiveButton(R.string.sure, onItemClick)
						.setNegativeButton(R.string.cancel, null)
						.setIcon(R.drawable.icon).setTitle(
								title == null ? getString(R.string.note) : title)
						.show();
			}
		});
	}

	protected void showToast(int id) {

		showToast(getString(id));

	}

	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SuperEcallActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public boolean availableNetwork() {
		// When LogicFacade reports no network, the wait dialog is closed, an error dialog is shown
		// and false is returned.
		if (!LogicFacade.checkNetWork()) {
			dismissDialog();
			showDialog(getString(R.string.network_unavailable), false);
			return false;
		}
		return true;
	}

}
