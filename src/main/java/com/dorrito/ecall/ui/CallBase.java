/*
 * Base screen for picking phone numbers and sending a call or recommendation request. Phone-book
 * entries load into phoneBookData. Tapping an entry, pressing the add button or typing a number
 * moves items into userAddedData, which is capped at CAPACITY and drives the count shown in the
 * title. sendRequest runs from the call key or the talk menu item: it validates the choice, joins
 * the chosen numbers into a comma list and issues a CALL or RECOMMAND request. onHttpResponse then
 * logs a call record or rolls back a typed number. Behaviour branches on whether this is a
 * PairCallActivity, MeetingActivity or Recommand.
 */
package com.dorrito.ecall.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.service.DBHelper;
import com.dorrito.ecall.service.PhoneBookHelper;
import com.dorrito.ecall.ui.adapter.PhoneItemAdapter;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallBase extends SuperEcallActivity {
	/**
	 * One selectable number. phoneNO may hold a label followed by the number, separated by spaces,
	 * and identity depends only on the part after the last space.
	 */
	public static class PhoneItem implements Cloneable {
		/**
		 * Row id from the call-record insert in saveCallRecord; phone-book items built by the
		 * two-argument constructor leave it at 0.
		 */
		public long id;
		public String phoneNO;
		public boolean selected;

		public PhoneItem(long id, String phoneNO, boolean selected) {
			this.id = id;
			this.phoneNO = phoneNO;
			this.selected = selected;
		}

		public PhoneItem(String phoneNO, boolean selected) {
			this.phoneNO = phoneNO;
			this.selected = selected;
		}

		/**
		 * Compares toString values, so "home 13912345678" and "work 13912345678" are equal; list
		 * contains, indexOf and remove across phoneBookData and userAddedData rely on this.
		 */
		public boolean equals(Object o) {
			if (o != null && o instanceof PhoneItem) {
				return this.toString().equals(o.toString());
			}
			return false;
		}

		/**
		 * Hashes the same toString value as equals, so equal items share a hash.
		 */
		public int hashCode() {
			return this.toString().hashCode();
		}

		@Override
		protected PhoneItem clone() {
			try {
				return (PhoneItem) super.clone();
			} catch (CloneNotSupportedException e) {
				return this;
			}
		}

    /**
     * Returns the text after the last space, the whole phoneNO when there is no space, or "null"
     * when phoneNO is null; for example "home 13912345678" gives "13912345678".
     */
    public String toString(){
      if (phoneNO == null) {
        return "null";
      }
      int index = phoneNO.lastIndexOf(' ');
      if (index < 0) {
        return phoneNO;
      }
      return phoneNO.substring(index + 1);
    }
	}

	/**
	 * Call-record rows whose phoneNO is "contacts<TAB>start time"; it is only touched while
	 * non-null.
	 */
	protected List<PhoneItem> calledData;
	protected ListView called;
	protected EditText inputNo;
	private List<PhoneItem> phoneBookData;
	protected ListView phoneBook;
	protected LinearLayout addButton;
	private TextView title;

	protected View phonelayout;
	/**
	 * The participants currently chosen, in the order they were added; the request and the title
	 * count are built from this list.
	 */
	private List<PhoneItem> userAddedData = new ArrayList<PhoneItem>();
	private TextView emptyView;
	/**
	 * The entry validCall added from the typed number, kept so it can be removed again on the next
	 * attempt or on a failed response.
	 */
	private PhoneItem lastFromInputMethod;
	/**
	 * Maximum number of participants; isFullCapacity refuses an 11th.
	 */
	private static final int CAPACITY = 10;

	/**
	 * Unselects only the first selected phone-book entry it finds, then empties the chosen list;
	 * used for the single-choice pair call before a new pick.
	 */
	protected void clearOtherSelected() {
		Iterator<PhoneItem> it = phoneBookData.iterator();
		while (it.hasNext()) {
			PhoneItem ph = it.next();
			if (ph.selected) {
				ph.selected = false;
				break;
			}
		}
		userAddedData.clear();
	}

	private void clearSelectedStatus() {
		Iterator<PhoneItem> it = phoneBookData.iterator();
		while (it.hasNext()) {
			it.next().selected = false;
		}
	}

	/**
	 * Builds a probe from the typed number and, if the phone book holds an equal entry, returns a
	 * copy of that entry (label included), otherwise a copy of the probe; returns null for empty
	 * input.
	 */
	private PhoneItem findContactByPhone() {
		String phone = getText(inputNo);
		if ("".equals(phone)) {
			return null;
		}
		PhoneItem pi = new PhoneItem(phone, false);
		int idx = phoneBookData.indexOf(pi);
		if (-1 != idx) {
			pi = phoneBookData.get(idx);
		}
		return pi.clone();
	}

	/**
	 * Joins the chosen items with commas and drops the final comma. With items "a 111" and "b
	 * 222", true gives "a 111,b 222" (runs of spaces collapsed to one) for storage, and false
	 * gives "111,222" for the request.
	 */
	private String getCalledContacts(boolean saveToDB) {
		StringBuilder to = new StringBuilder();

		PhoneItem pi;
		Iterator<PhoneItem> it = userAddedData.iterator();
		while (it.hasNext()) {
			pi = it.next();
			to.append(saveToDB ? pi.phoneNO.replaceAll(" +", " ") : pi.toString())
					.append(',');
		}
		return to.substring(0, to.length() - 1);
	}

	/**
	 * Finds the record whose text starts with the exact contact string followed by a tab, so "111"
	 * does not match a record for "111,222"; returns -1 when none matches.
	 */
	private int hasCalled(String calls) {
		for (int i = 0; i < calledData.size(); i++) {
			if (calledData.get(i).phoneNO.startsWith(calls + '\t')) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces any existing image in the add button with the given drawable, stretched to fill it.
	 */
	protected void initAddRes(int resId) {
		if (addButton.getChildCount() > 0) {
			addButton.removeAllViews();
		}
		Bitmap bit = BitmapFactory.decodeResource(getResources(), resId);
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(bit);
		addButton.addView(iv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Binds the views and listeners, then loads the phone book last, because initData needs
	 * phoneBook to be bound.
	 */
	protected void initComp() {
		findViewById(R.id.LinearLayout01).setBackgroundResource(
				R.drawable.item_bg);
		addButton = (LinearLayout) findViewById(R.id.add);
		addButton.setFocusable(true);
		emptyView = new TextView(this);
		title = (TextView) findViewById(R.id.title);
		phoneBook = (ListView) findViewById(R.id.phones_book);
		called = (ListView) findViewById(R.id.called);
		phoneBook.setDivider(getResources().getDrawable(R.drawable.divider));
		called.setDivider(getResources().getDrawable(R.drawable.divider));
		inputNo = (EditText) findViewById(R.id.input_phoneno);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallBase.this.onButtonClick();
			}
		});

		phoneBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CallBase.this.onPhoneItemClick(position);
			}
		});
		// The long-press hook is registered only when the launching intent's "title" extra equals
		// the multi_tel string.
		if (getString(R.string.multi_tel).equals(
				getIntent().getStringExtra("title"))) {
			phoneBook.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					CallBase.this.onLongPressed(position);
					return true;
				}
			});
		}

		phonelayout = findViewById(R.id.pv);
		phonelayout.setBackgroundResource(R.drawable.item_bg);
		// One empty view serves both lists.
		called.setEmptyView(emptyView);
		phoneBook.setEmptyView(emptyView);
		initAddRes(R.drawable.add);
		initData();
	}

	/**
	 * A pair call allows a single choice; every other screen allows multiple choices.
	 */
	protected void initData() {
		phoneBookData = PhoneBookHelper.getPhoneBook(this);
		phoneBook
				.setAdapter(new PhoneItemAdapter(this, phoneBookData,
						this instanceof PairCallActivity ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE));
	}

	/**
	 * With CAPACITY at 10, this returns true once 10 items are chosen. Only MeetingActivity and
	 * Recommand show a warning; other screens refuse silently.
	 */
	private boolean isFullCapacity(PhoneItem pi) {
		if (userAddedData.size() >= CAPACITY) {
			if (this instanceof MeetingActivity) {
				showDialog(String.format(getString(R.string.capacity_warning),
						CAPACITY), CANCEL_DFT, null);
			} else if (this instanceof Recommand) {
				showDialog(String.format(getString(R.string.max_recommand),
						CAPACITY), CANCEL_DFT, null);
			}
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the title count first, then both lists; the called list only when call records
	 * exist.
	 */
	protected void notifyDataChanged() {
		setAttendCount();
		if (calledData != null) {
			((BaseAdapter) called.getAdapter()).notifyDataSetChanged();
		}
		((BaseAdapter) phoneBook.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Resets the selection flags before clearing the lists, so PhoneItem objects still
		// referenced elsewhere do not stay marked as selected.
		clearSelectedStatus();
		userAddedData.clear();
		phoneBookData.clear();
		super.onDestroy();
	}

	/**
	 * Adds the typed number. A known number marks its phone-book entry and adds the new item,
	 * keeping the input text. An unknown number is inserted at the top of the phone book, and that
	 * same object goes into the chosen list, after which the input is cleared.
	 */
	protected void onButtonClick() {
		if (!isFilled(inputNo, getString(R.string.err_empty_no)))
			return;

		PhoneItem pi = new PhoneItem(getText(this.inputNo), true);

		if (phoneBookData.contains(pi)) {
			// Equality by trailing number means typing an already chosen number only shows the
			// exists message.
			if (userAddedData.contains(pi)) {
				showToast(R.string.exist_comm);
			} else {
				if (!isFullCapacity(pi)) {
					int idx = phoneBookData.indexOf(pi);
					phoneBookData.get(idx).selected = true;
					userAddedData.add(pi);
					notifyDataChanged();
				}
			}
		} else {
			if (!isFullCapacity(pi)) {
				phoneBookData.add(0, pi);
				userAddedData.add(pi);
				inputNo.setText(null);
				notifyDataChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitleContentView(R.layout.meeting);
		initComp();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!(this instanceof Recommand)) {
			// The menu item id is the string resource id, which onOptionsItemSelected matches in
			// its switch.
			menu.add(0, R.string.talk, 0, R.string.talk);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onHttpResponse(Request.RequestId reqId, Message msg) {
		super.onHttpResponse(reqId, msg);

		Properties pro = (Properties) msg.body;
		boolean suc = 1 == msg.what;
		if (!suc) {
			// A failed request drops the entry added from the typed number, so it does not stay
			// selected.
			userAddedData.remove(lastFromInputMethod);
		} else {
			saveCallRecord(getCalledContacts(true));
		}
		// On success, confirming the dialog refreshes the lists. On failure the dialog gets FINISH
		// and CANCEL_DFT instead.
		showDialog(R.string.note, pro.getProperty("rt"),
				suc ? new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyDataChanged();
					}
				} : FINISH, suc ? null : CANCEL_DFT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware call key sends the request directly, except on the recommendation screen.
		if (keyCode == KeyEvent.KEYCODE_CALL
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& !(this instanceof Recommand)) {
			sendRequest();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Empty hook for long presses, which are enabled only on the multi_tel screen.
	 */
	protected void onLongPressed(int position) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.talk:
			sendRequest();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles a phone-book entry. The chosen list gets a copy whose number has its prefix
	 * filtered, for example "home +8613912345678" becomes "home 13912345678", while the phone-book
	 * entry carries the selected flag.
	 */
	protected void onPhoneItemClick(final int position) {
		PhoneItem pi = phoneBookData.get(position);
		PhoneItem ph = pi.clone();
		// 过滤无用的号码前缀
		ph.phoneNO = pi.phoneNO.replace(pi.toString(), filterPhone(pi.toString()));

		if (pi.selected) {
			// Removal works because the copy built above filters the number the same way as when
			// it was added.
			userAddedData.remove(ph);
			pi.selected = false;
			setValue(inputNo, "");
		} else {
			if (isFullCapacity(pi)) {
				return;
			}
			if (this instanceof PairCallActivity) {
				clearOtherSelected();
			}
			pi.selected = true;
			userAddedData.add(ph);
			setValue(inputNo, ph.toString());
		}
		notifyDataChanged();
	}

	/**
	 * Returns capture group 2 on a match, otherwise the input unchanged; for example
	 * "+8613912345678" yields "13912345678".
	 */
	private String filterPhone(String item) {
		// 去掉可选的 +、86 国家码和前导 0
		String reg = "^\\+?(86)?0?((010|1[1-9]|0[2-9])\\d+)";
		Matcher m = Pattern.compile(reg).matcher(item);
		return m.find() ? m.group(2) : item;
	}

	@Override
	protected void onDialogCancel() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.phoneno))
				.setText(R.string.phoneno);
	}

	/**
	 * Keeps one record per contact string: an earlier record with the same contacts is removed,
	 * then a new row is inserted and placed at the top of the list with the database id.
	 */
	private void saveCallRecord(String calls) {
		// 更新数据库中的呼叫记录
		if (calledData != null) {
			int i = hasCalled(calls);
			if (i != -1) {
				calledData.remove(i);
			}
			ContentValues values = new ContentValues();
			values.put("phoneNo", AppContext.getIns().phoneNo);
			values.put("called", calls);
			values.put("total", userAddedData.size());
			// Formats the current time as yyyy-MM-dd HH:mm:ss.
			values.put("start_time", String.format("%tF %<tT", System.currentTimeMillis()));
			
			long id = DBHelper.getDB(this).insert(
							DBHelper.CALL_RECORD, values);
			this.calledData.add(0, new CallBase.PhoneItem(id, values
					.getAsString("called")
					+ '\t' + values.getAsString("start_time"), false));
		}
	}

	@Override
	protected void sendRequest() {
		if (!validCall()) {
			return;
		}

		showProgressDialog(this instanceof Recommand ? "" : getString(R.string.make_call));
		String to = getCalledContacts(false);

		if (this instanceof Recommand) {
			sendRequest(new HttpRunner(this, new Request(Request.RequestId.RECOMMAND
					.setArgs(to))));
		} else {
			sendRequest(new HttpRunner(this, new Request(Request.RequestId.CALL
					.setArgs(to, this.userAddedData.size() > 2 ? "1" : "0"))));
		}

	}

	/**
	 * Keeps a "(n)" suffix in sync with the chosen count. "Title" with 3 chosen becomes
	 * "Title(3)", a later count of 5 replaces the first digit run to give "Title(5)", and 0 cuts
	 * back to "Title".
	 */
	protected void setAttendCount() {
		int size = userAddedData.size();
		String ori = getText(title);
		if (-1 == ori.indexOf('(')) {
			if (size != 0) {
				title.setText(title.getText() + "(" + size + ")");
			}
		} else {
			if (size == 0) {
				title.setText(ori.substring(0, ori.indexOf('(')));
			} else {
				Matcher mat = Pattern.compile("\\d+").matcher(ori);
				ori = mat.replaceFirst(String.valueOf(size));
				title.setText(ori);
			}
		}
	}

	/**
	 * First removes any entry a previous attempt added from the input, so repeated presses do not
	 * pile up. The bound phone number is refused. With nothing chosen, the typed number (resolved
	 * against the phone book) becomes the single participant.
	 */
	private boolean validCall() {
		if (lastFromInputMethod != null) {
			userAddedData.remove(lastFromInputMethod);
			lastFromInputMethod = null;
		}
		if (inputNo.getText().toString().trim().equals(AppContext.getIns().phoneNo)) {
			showToast("不能提交当前系统绑定的手机号码!");
			return false;
		}
		if (userAddedData.size() == 0) {
			if (isFilled(inputNo, getString(R.string.err_empty_no))) {
				PhoneItem pi = findContactByPhone();
				lastFromInputMethod = pi;
				userAddedData.add(pi);
				return true;
			}else {				
				return false;
			}
		} else {
			return true;
		}
	}
}
