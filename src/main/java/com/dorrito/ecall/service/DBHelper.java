/*
 * Keeps one SQLite database file for the app as a process-wide singleton. It creates a call-record
 * table when the file is first made and a skin table through onUpgrade. Insert, update and delete
 * each run in their own transaction on the writable database, which they store in the shared db
 * field. Their failures are only logged, so callers see just a default result. Where clauses for
 * delete and update are built from column and value arrays by createSQL, while query passes its
 * arguments straight to SQLiteDatabase.query.
 */
package com.dorrito.ecall.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;

public class DBHelper extends SQLiteOpenHelper{

    private static final int DATABASE_VERSION = 1;
    private static final String TAG = "DBHelper";
    public static final String DATABASE_NAME = "ecall.db";
    public static final String SKIN = "skin";
    public static final String CALL_RECORD = "callrecord";
	/**
	 * Last writable database opened by delete, insert or update; each of those reassigns it before
	 * its transaction starts.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Single helper handed out by getDB; cleared by closeDatabase.
	 */
	private static DBHelper ins;

	private DBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the helper on the first call only, so the context given then is the one kept and
	 * later contexts are ignored until closeDatabase clears the instance; synchronized so two
	 * threads cannot each build one.
	 */
	public synchronized static DBHelper getDB(Context context){
		if( null == ins ){
			ins = new DBHelper(context);
		}
		return ins;
	}

    /**
     * Closes a handle passed in by the caller, not the field of the same name; a null or already
     * closed handle is skipped and close errors are only logged.
     */
    public void close(SQLiteDatabase db){
        try {
            if ((db != null) && db.isOpen()){
                db.close();
            }
        } catch (Exception e) {
            Log.v("DBHelper==================" , "closecurrentDatabase fail");
        }
    }

    /**
     * Closes the helper's own database and drops the singleton in finally, so the next getDB
     * builds a fresh helper even when closing threw.
     */
    public void closeDatabase(){
        try {
            super.close();
        } catch (Exception e) {
            Log.v("DBHelper==================" , "closeDatabase fail");
        } finally {
            ins = null;
        }
    }

	// Builds a where clause with bind placeholders: values OR-ed for a single column, column/value pairs AND-ed otherwise.
	private String createSQL(String[] columns, String[] value, int length) {
		 			  StringBuffer sql = new StringBuffer(" ");
		 			  // With columns {"id"} and length 3 this gives " id = ? or id = ? or id = ?".
		 			  // With columns {"a","b"} and length 2 it gives " a = ? and b = ?". The number
		 			  // of bind values must equal length.
		 			  if (columns.length == 1) {
		 				  for (int i = 0; i < length; i++) {
		 					  sql.append(columns[0] + " = ?");
		 					 if (i < length - 1) {
			 					  sql.append(" or ");
								}
						}
		 			  }else {
		 			  for (int i = 0; i < length; i++) {
		 				  sql.append(columns[i] + " = ?");
		 				 if (i < length - 1) {
		 					  sql.append(" and ");
						}
		 			  }
		 			  }
		 			  return sql.toString();
		 	  }

	  /**
	   * The table name is pasted into the statement as text, while the values stay as ?
	   * placeholders to be bound by execSQL.
	   */
	  private String del_SQL(String table, String str_sql) {
		    return "delete from " + table + " where " + str_sql;
	  }

    /**
     * Null columns delete every row. One column with several values deletes rows matching any of
     * them, and several columns match all pairs together. On any exception the transaction ends
     * without commit and nothing is rethrown.
     */
    public void delete(String table, String[] columns, String[] value){
		// Kept in the shared field, and the endTransaction in finally acts on this field.
		db = getWritableDatabase();
		db.beginTransaction();
        try{

            if (columns == null) {
                	db.delete(table, null, null);
                	Log.v("DBHelper=================" + table, "Delete Success!");
        	}else if (columns.length == 1) {
				// A single value uses the platform delete with one placeholder; several values go
				// through createSQL, so columns {"id"} with values {"3","7"} removes rows where id
				// = ? or id = ?.
				if (value.length == 1) {
					db.delete(table, columns[0] + " = ?", value);
					Log.v("DBHelper=================" + table, "Delete Success!");
				}else {
	                String str_sql = createSQL(columns, value, value.length);
	                // execSQL returns no row count, so unlike the branch above nothing here tells
	                // how many rows were removed.
	                db.execSQL(del_SQL(table, str_sql), value);
	                Log.v("DBHelper=================" + table, "Delete Success!");
				}
			}else {
	                String str_sql = createSQL(columns, value, columns.length);
	                // Cut to columns.length so the bind count matches the placeholders, and extra
	                // values are ignored.
	                db.execSQL(del_SQL(table, str_sql), Arrays.copyOf(value, columns.length));
	                Log.v("DBHelper=================" + table, "Delete Success!");
			}
            // Reached only when no statement threw; without it endTransaction rolls the deletion
            // back.
            db.setTransactionSuccessful();
        } catch( Exception e ){
            Log.v("DBHelper=================" + table, "Delete Error!");
        } finally {
		    db.endTransaction();
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails: SQLiteDatabase.insert returns -1 on
     * error, and index keeps its -1 if an exception is caught.
     */
    public long insert(String table, ContentValues initialValues){
    	 long index = -1;
         db = getWritableDatabase();
         db.beginTransaction();
         try{
             index = db.insert(table, null, initialValues);
             db.setTransactionSuccessful();
         } catch( Exception e ){
             Log.v("DBHelper========app_down_item=========", "Insert Error!");
         } finally {
		    db.endTransaction();
        }
         return index;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // Runs only when the database file is first created; the start and end times are stored as
        // text and the duration in the during column.
        String sql = "create table if not exists " + CALL_RECORD
    	        + "(id integer primary key autoincrement,"
    	        + "phoneNo text not null, called text not null,"
    	        + "total text not null,"
    	        + "start_time text,"
    	        + "end_time text,"
    	        + "during long)"
    	        ;
        createTable(db, sql);
        // Calling onUpgrade from version 0 makes the skin table come from the same code that
        // upgrades an existing database.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    /**
     * Runs every statement in one transaction, so if any of them throws none is committed; the
     * error is only logged and onCreate goes on.
     */
    private void createTable(SQLiteDatabase db, String ... tables){
        db.beginTransaction();
        try{
        	for (String string : tables) {
            db.execSQL(string);
			}
            db.setTransactionSuccessful();
        } catch( Exception e ){
            Log.v("DBHelper  create tables", " fail!");
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are ignored: each call tries to create the skin table, and "if not
        // exists" leaves an existing table and its rows untouched.
        Log.i(TAG, "update table:" + SKIN );
        String sqlCreatetext = "create table if not exists " + SKIN
                + "(id integer primary key autoincrement,"
                + "skinId text not null, "
                + "name text not null, "
                + "desc text,"
                + "buy int default 0, "
                + "url text not null, "
                + "package text, "
                + "apkName text)"
                ;
        db.beginTransaction();
        try {
            db.execSQL(sqlCreatetext);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "create table:" + SKIN, e);
            // The finally block still runs after this return and ends the uncommitted transaction.
            return;
        } finally {
            db.endTransaction();
        }
    }

    protected void onUpgradeColumn(SQLiteDatabase db, String table, String columns, String fromColumn, String toColumn) {
    }

	/**
	 * Opens a readable database on each call and returns the cursor still open, so the caller must
	 * close it.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Takes a raw where string with no bind arguments, grouping or ordering.
	 */
	public Cursor query(String table, String[] columns, String where){
		return query( table, columns, where, null, null, null, null );
	}


    /**
     * Returns the number of changed rows, or 0 if anything throws, because the transaction is then
     * not committed. Rows are matched as in delete: null columns change every row, one column with
     * several values matches any of them, and several columns must all match.
     */
    public int update(String table, ContentValues values, String[] columns, String[] value){
        int index = 0;
        db = getWritableDatabase();
        db.beginTransaction();
        try{
            if (columns == null) {
                index = db.update(table, values, null, null);
			}else if (columns.length == 1) {
				if (value.length == 1) {
					index = db.update(table, values, columns[0] + "=?" , value);
				}else {
	                // Unlike in delete, the built clause goes to SQLiteDatabase.update with bind
	                // arguments, so the changed-row count is still returned.
	                String str_sql = createSQL(columns, value, value.length);
	                index = db.update(table, values, str_sql , value);
				}
			}else {
                String str_sql = createSQL(columns, value, columns.length);
                index = db.update(table, values, str_sql, Arrays.copyOf(value, columns.length));
			}
            // Success is logged only when a where clause was used.
            if (columns != null) {
                Log.v("DBHelper=================" + table, "Query Success!");
            }
            db.setTransactionSuccessful();
        } catch( Exception e ){
            Log.v("DBHelper=================" + table, "Query Error!");
        } finally {
		    db.endTransaction();
        }
        return index;
    }

    /**
     * Runs a raw statement outside any transaction, and exceptions reach the caller instead of
     * being logged.
     */
    public void execSQL(String sql, Object[] bindArgs){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, bindArgs);
    }
    
    /**
     * Wraps str_Id in a one-element array, so value may still hold several ids that are OR-ed
     * together.
     */
    public int update(String table, ContentValues values, String str_Id, String[] value){
    	return update( table, values, new String[]{ str_Id }, value );
    }

}
