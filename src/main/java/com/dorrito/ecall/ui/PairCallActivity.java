/*
 * Call screen whose add button switches between recent call records and the phone book. Records
 * are read from callrecord for the current phoneNo. Tapping a record copies its number into the
 * input field. A long press offers to delete that record or all records, and the rows go from both
 * the database and the list. The button's label names the view it switches to.
 */
package com.dorrito.ecall.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.service.DBHelper;
import com.dorrito.ecall.ui.adapter.PhoneItemAdapter;
import com.dorrito.hyt.R;

import java.util.ArrayList;

public class PairCallActivity extends CallBase {
	protected View callLayout;
	/**
	 * Starts false, so records show first, and each add-button click flips it.
	 */
	private boolean phoneBookShown;
	@Override
	protected void onLongPressed(int position) {
	}

	@Override
	protected void onButtonClick() {
		phoneBookShown = !phoneBookShown;
		showPhoneBook(phoneBookShown);
	}

	@Override
	protected void initAddRes(int resId) {
		TextView tv = new TextView(this);
		setValue(tv, getString(resId));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(getResources().getColor(R.color.manager_green));
		addButton.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addButton.setTag(resId);
		
	}
	@Override
	protected void initComp() {
		super.initComp();
		callLayout = findViewById(R.id.call_records);
		callLayout.setBackgroundResource(R.drawable.item_bg);
		called.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PairCallActivity.this.setValue(inputNo, recordToNo(parent, position));
				clearOtherSelected();
			}
		});
		called.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				showSingleChoiceDialog(null, 
				new String[]{getString(R.string.del_this), getString(R.string.del_all)}, 
				new DialogInterface.OnClickListener() {
					// Holds the last choice picked, since only the positive button acts. If
					// nothing was picked it stays 0, which deletes the single record.
					private int clicked;
					public void onClick(DialogInterface dialog, int which) {
						if (which != DialogInterface.BUTTON_POSITIVE) {
							clicked = which;
							return;
						}
						switch (clicked) {
						case 0:
							// Deletes every total=1 row for the current user whose called column
							// contains this number, then drops the same position from the list.
							DBHelper.getDB(PairCallActivity.this)
									.execSQL("delete from callrecord where " +
											"called like ? and total=1 and phoneNo=?",
											new String[]{"%"+ recordToNo(parent, position) + "%",
													AppContext.getIns().phoneNo});
							calledData.remove(position);
							break;
						default:
							// Every row id passes id>0, so all total=1 records of the current user
							// are removed.
							DBHelper.getDB(PairCallActivity.this)
									.execSQL("delete from callrecord where " +
											"id>0 and total=1 and phoneNo=?",
											new String[]{AppContext.getIns().phoneNo});
							calledData.clear();
							break;
						}
						notifyDataChanged();
					}
				});
				return true;
			}
		});
		showPhoneBook(phoneBookShown);
	}
	protected void initData() {
		super.initData();
		// The database is read only while calledData is still null; a list that already exists is
		// reused.
		if (null == calledData) {
			calledData = new ArrayList<PhoneItem>();
			initCalls();
		}
		called.setAdapter(new PhoneItemAdapter(this, calledData, ListView.CHOICE_MODE_NONE));
	}
	
	private void initCalls(){
		// Rows are grouped by called and ordered newest first. The 20-row limit is carried inside
		// the order-by text.
		Cursor cursor = DBHelper.getDB(this).query(DBHelper.CALL_RECORD, new String[]{"id","called", "start_time"}, "total=? and phoneNo=?", new String[]{"1",AppContext.getIns().phoneNo}, "called", null, "start_time desc limit 20");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Number and start time are joined with a tab, which recordToNo splits on.
				calledData.add(new PhoneItem(cursor.getLong(0), cursor.getString(1) +'\t'+ cursor.getString(2), false));
			}while (cursor.moveToNext());
		}
		DBHelper.getDB(this).closeDatabase();
		cursor.close();
	}
	protected void setAttendCount() {}
	
	/**
	 * Example: for "Ann 555\t1000" the text is cut at the tab to "Ann 555", then the part after
	 * the last space, "555", is kept. With no space, lastIndexOf gives -1 and the whole part is
	 * kept.
	 */
	private String recordToNo(AdapterView<?> parent, int position) {
		String record = ((PhoneItem)parent.getAdapter().getItem(position)).phoneNO;
		record = record.substring(0, record.indexOf('\t'));
		return record.substring(record.lastIndexOf(' ') + 1);
	}
	
	/**
	 * When shown is true the label reads call_record, the view to go back to. Data is refreshed
	 * only when the phone book is being shown.
	 */
	public void showPhoneBook(boolean shown) {
		((TextView)addButton.getChildAt(0)).setText(shown? R.string.call_record:R.string.phonebook);
		callLayout.setVisibility(shown?View.GONE:View.VISIBLE);
		phonelayout.setVisibility(shown?View.VISIBLE:View.GONE);
		if(shown){
			notifyDataChanged();
		}
	}
}
