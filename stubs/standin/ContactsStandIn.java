// Stand-in for the device's contacts provider (ContactsContract.Data), which Robolectric does not have: it keeps the rows inserted into it and returns them, ordered by the column the query names.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
	private static final String[] COLUMNS = { Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2 };
	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/**
	 * This query ignores projection, selection and selectionArgs and always returns every row with
	 * these four columns, unlike Android's contacts provider, which filters by selection and
	 * projection.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> sorted = new ArrayList<>(rows);
		if (sortOrder != null) {
			sorted.sort(Comparator.comparing(row -> (Comparable) row.get(sortOrder)));
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (ContentValues row : sorted) {
			Object[] values = new Object[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++) {
				values[i] = row.get(COLUMNS[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
