/*
 * Turns the device contacts into a sorted in-memory list of display strings, each a padded contact
 * name followed by one phone number. getPhonesFromPhoneBook(context) reads the contacts data table
 * into one ContactEntity per contact. initPhoneBookInMemory then expands those into PhoneItem
 * entries in the static list pis and sorts them, and getPhoneBook returns a copy, loading the list
 * first if it is empty. closePhoneBook empties the list so the next getPhoneBook reads the
 * contacts again, while the no-argument getPhonesFromPhoneBook returns a fixed sample list
 * instead.
 */
package com.dorrito.ecall.service;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.dorrito.ecall.common.data.phonebook.ContactEntity;
import com.dorrito.ecall.ui.CallBase;
import com.dorrito.ecall.ui.SuperEcallActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneBookHelper {
    /**
     * Cache shared by the whole process; final, so it is only filled and cleared, never replaced.
     */
    private static final List<CallBase.PhoneItem> pis = new ArrayList<CallBase.PhoneItem>() ;
    
    /**
     * Builds a new list of nine hard-coded entries on each call, without touching the cache or the
     * contacts provider.
     */
    public static List<CallBase.PhoneItem> getPhonesFromPhoneBook() {
        List<CallBase.PhoneItem> lps = new ArrayList<CallBase.PhoneItem>();
        String[] ps = new String[] {
                "\u4e00\u4e00    11111111111",
                "\u4e8c\u4e8c    22222222222",
                "\u4e09\u4e09    33333333333",
                "\u56db\u56db    44444444444",
                "\u4e94\u4e94    02555555555",
                "\u516d\u516d +8651266666666",
                "\u4e03\u4e03    77777777777",
                "\u516b\u516b    88888888888",
                "\u4e5d\u4e5d    99999999999" };
        
        for (String p : ps) {
        	lps.add(new CallBase.PhoneItem(p, false));
        }
        return lps;
    }
    
    /**
     * Loads only when the cache is empty, so later calls do nothing until closePhoneBook clears
     * it.
     */
    public synchronized static void initPhoneBookInMemory(SuperEcallActivity context) {
    	if (pis == null || pis.size() <= 0) {
        	List<ContactEntity> contacts = PhoneBookHelper.getPhonesFromPhoneBook(context);
        	for (ContactEntity contact : contacts) {
				if (contact.getName() == null) {
					// A nameless contact gets twenty spaces, the width to which a name of
					// single-byte characters is padded further below.
					contact.setName(String.format("%-20s", ""));
				}
				// One entry is added for each non-null number kind, so a contact with mobile and
				// work numbers appears twice and a contact with no number adds nothing.
				if (contact.getMobile() != null) {
					CallBase.PhoneItem pi = new CallBase.PhoneItem(contact.getName() + contact.getMobile(), false);
					pis.add(pi);
				}
				if (contact.getHome() != null) {
					CallBase.PhoneItem pi = new CallBase.PhoneItem(contact.getName() + contact.getHome(), false);
					pis.add(pi);
				}
				if (contact.getWork() != null) {
					CallBase.PhoneItem pi = new CallBase.PhoneItem(contact.getName() + contact.getWork(), false);
					pis.add(pi);
				}
				if (contact.getPhone() != null) {
					CallBase.PhoneItem pi = new CallBase.PhoneItem(contact.getName() + contact.getPhone(), false);
					pis.add(pi);
				}
				if (contact.getOther() != null) {
					for (String phone : contact.getOther()) {
						CallBase.PhoneItem pi = new CallBase.PhoneItem(contact.getName() + phone, false);
						pis.add(pi);
					}
				}
			}
        	// Orders entries by their phoneNO field using the default-locale Collator rather than
        	// plain char order.
        	Collections.sort(pis, new Comparator<CallBase.PhoneItem>() {

				@Override
				public int compare(CallBase.PhoneItem lhs, CallBase.PhoneItem rhs) {
					return  Collator.getInstance().compare(lhs.phoneNO, rhs.phoneNO);
				}
			});
		}
    }
   
    public synchronized static List<CallBase.PhoneItem> getPhoneBook(SuperEcallActivity context) {
    	if (pis == null || pis.size() == 0) {
			initPhoneBookInMemory(context);
		}
        // Returns a copy, so callers may change the list without changing the cache.
        return new ArrayList<CallBase.PhoneItem>(pis);
    }
    
    public static List<ContactEntity> getPhonesFromPhoneBook(SuperEcallActivity context) {
    	// Sorting rows by CONTACT_ID keeps each contact's rows next to each other, which the
    	// grouping below relies on; a null projection fetches all columns.
    	Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, 
    			null, null, null,
    			Data.CONTACT_ID);
    	List<ContactEntity> ContactList = new ArrayList<ContactEntity>();
    	if (cursor != null && cursor.moveToFirst())
    	{
    		ContactEntity contactEntity = new ContactEntity();
    		do {
    			String data = null;
    			int type = -1;
    			String idNow = cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID));
    			// The first row fills the entity made before the loop; after that a new entity
    			// starts whenever the id changes, so each contact gets one entry in the order
    			// read.
    			if (contactEntity.getId() == null) {
    				contactEntity.setId(idNow);
        			ContactList.add(contactEntity);
				}else if (!idNow.equals(contactEntity.getId())) {
					contactEntity = new ContactEntity();
	    			contactEntity.setId(idNow);
	    			ContactList.add(contactEntity);
				}
		    	data = cursor.getString(cursor.getColumnIndex(Data.DATA1));
		    	// Rows whose DATA1 is null or empty are skipped before the mimetype is read.
		    	if (data != null &&  (!"".equals(data))) {
		    		String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
		    		if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
		    			contactEntity.setEmail(data);
					}else if (mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
						contactEntity.setAddress(data);
					}else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
						type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
						// Hyphens are stripped, so "010-1234" is stored as "0101234"; phone types
						// other than home, mobile and work go to setPhone.
						data = data.replace("-", "");
						switch (type) {
						case Phone.TYPE_HOME:
							contactEntity.setHome(data);
							break;
						case Phone.TYPE_MOBILE:
							contactEntity.setMobile(data);
							break;
						case Phone.TYPE_WORK:
							contactEntity.setWork(data);
							break;
						default:
							contactEntity.setPhone(data);
							break;
						}
					}else if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
						try {
							// Width is the name's char count plus 20 minus its byte count in the
							// default charset: "Ann" gives 3+20-3 = 20, and a two-char name taking
							// six bytes gives 16. A width of zero or less makes the format string
							// invalid, and the catch then only appends one space.
							data = String.format("%-" + (data.length() + 20 - data.getBytes().length) + "s", data);
						}catch(Exception e) {
							data += " ";
						}
						contactEntity.setName(data);
					}
				}
    		} while (cursor.moveToNext());
    	}
    	// Closed once all rows are read; the entities built from it stay valid.
    	if (cursor != null) {
    		cursor.close();
    	}
    	return ContactList;
    }

    public static void closePhoneBook() {
        // Empties the cache so the next getPhoneBook reloads from the contacts provider.
        if (pis != null  && pis.size() != 0) {
			pis.clear();
		}
    }
}
