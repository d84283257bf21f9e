/*
 * Reads and switches the phone's APN settings through the telephony carriers provider. getApns
 * lazily sorts the current APN rows into a wap entry and a net entry keyed to their row ids,
 * getPreferredApn reads the preferred APN id into currentApn, and setApn writes a new preferred
 * id. Failures are shown as dialogs on the owning activity.
 */
package com.dorrito.ecall.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dorrito.ecall.ui.SuperEcallActivity;

import java.util.HashMap;
import java.util.Map;

public class APNHelper {
	public  static final String NET = "net";
	public static final String WAP = "wap";
	private  SuperEcallActivity context;
	private static final Uri APN_TABLE_URI = Uri
			.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");
	
	private Map<String, Integer> apns;
	/**
	 * Stays -1 until getPreferredApn finds a preferred row or setCurrentApn is called.
	 */
	private int currentApn = -1;
	
	public APNHelper(SuperEcallActivity context){
		this.context = context;
	}
	
	
	/**
	 * Only rows with current=1 and a non-empty apn are sorted; a row counts as wap if its apn,
	 * name or user contains "wap", otherwise as net. Each class keeps one id, so the last matching
	 * row read wins, e.g. rows 5 "internet.wap" and 7 "internet" give {wap=5, net=7}.
	 */
	private Map<String, Integer> initApns() {
		apns = new HashMap<String, Integer>();
		Cursor cur = context.getContentResolver().query(APN_TABLE_URI,
				new String[] { "_id", "apn", "name", "user"}, "current=1", null,null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do  {
					String apn = cur.getString(cur.getColumnIndex("apn"));
					if (!TextUtils.isEmpty(apn))
						if (apn.contains("wap") 
								|| String.valueOf(cur.getString(2)).contains(WAP)
								|| String.valueOf(cur.getString(3)).contains(WAP)) {
							apns.put(WAP, cur.getInt(0));

						} else {
							apns.put(NET, cur.getInt(0));
						}
				} while (cur.moveToNext());
				context.showDialog("init apns:"+apns);
			}
			cur.close();
		}
		Log.i("i", "apns:"+apns);
		return apns;
	}
	
	public Map<String, Integer> getApns() {
		// Rebuilds from the provider when nothing was cached or the previous scan found no rows.
		if(apns == null || apns.size() == 0)
			initApns();
		return apns;
	}

	public int getCurrentApn() {
		return currentApn;
	}

	public int getPreferredApn() {
		try {
			Cursor cur = context.getContentResolver().query(
					PREFERRED_APN_URI, null, null, null,
					null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Cached so setApn can skip writing an id that is already preferred.
					currentApn = cur.getInt(cur.getColumnIndex("_id"));
					cur.close();
					return currentApn;
				}
				cur.close();
			}
		} catch (Exception e) {
			context.showDialog(e.toString());
		}
		return -1;
	}

	public boolean setApn(int id) {
		boolean ret = false;
		// No write happens when id matches the cached currentApn; a successful write leaves
		// currentApn as it was.
		if (id == currentApn) 
			return true;
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("apn_id", id);
			// Success means exactly one preferred row was updated; an exception is shown and
			// reported as false.
			ret = resolver.update(PREFERRED_APN_URI, values, null, null) == 1;
		} catch (Exception e) {
			context.showDialog(e.toString());
		}
		return ret;
	}


	public void setCurrentApn(int currentApn) {
		this.currentApn = currentApn;
	}
	
}
