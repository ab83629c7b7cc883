/*
 * Keeps a locked/unlocked flag per item for one or two image tables in a local SQLite database,
 * one row per item holding the text "true" or "false". The counts passed to the constructor only
 * take effect when the database is first created or upgraded. onCreate seeds table one with its
 * first 4 rows unlocked, and table two, only when its count is nonzero, with its first 3 rows
 * unlocked. Callers address items by zero-based row, which the queries turn into _id = row + 1 to
 * match the autoincrement ids of a freshly seeded table. Most public methods open the database and
 * close it before returning. getAllRecords and insert instead need open() to have been called
 * first.
 */
package com.landalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class UnlockHelper extends SQLiteOpenHelper implements BaseColumns {

    // Database Info
    private static final String DATABASE_NAME = "base.db";
    private static final int DATABASE_VERSION = 1;

    // Table cat images  Info
    public static final String ID = "_id";
    public static final String UNLOCKED = "unlocked";
    public static final String TABLE_1 = "table_one";
    public static final String TABLE_2 = "table_two";

    public static final int COL_ID = 0;
    public static final int COL_UNLOCKED = 1;

    private static final String CREATE_TABLE_1 =
            "create table " + TABLE_1 + "( " + BaseColumns._ID + " integer primary key autoincrement, " + UNLOCKED + " TEXT);";

    private static final String CREATE_TABLE_2 =
            "create table " + TABLE_2 + "( " + BaseColumns._ID + " integer primary key autoincrement, " + UNLOCKED + " TEXT);";



    /**
     * Seed sizes used by onCreate and onUpgrade. Changing them has no effect on an existing
     * database of the same version.
     */
    int tableOneCount;
    int tableTwoCount;

    /**
     * Handle set by open() and clear() and used by every query. Any method that calls close() ends
     * its use.
     */
    SQLiteDatabase dBase;


    public UnlockHelper(Context context, int tableOneCount, int tableTwoCount) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.tableOneCount = tableOneCount;
        this.tableTwoCount = tableTwoCount;
    }

    public void open() throws SQLException{
        dBase = this.getWritableDatabase();
    }

    public void close() {
        if (dBase != null) {
            dBase.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_1);
        ContentValues cv = new ContentValues();
        // Example: a tableOneCount of 6 gives rows _id 1 to 6 holding true, true, true, true,
        // false, false. The same ContentValues object is reused, with its value overwritten on
        // each pass.
        for (int i = 0; i < tableOneCount; i++) {
            if(i<4) {
                cv.put("unlocked", "true");
                db.insert(TABLE_1, null, cv);
            }else{
                cv.put("unlocked", "false");
                db.insert(TABLE_1, null, cv);
            }
        }

        // With a tableTwoCount of 0, table two is never created, so any access to TABLE_2 needs a
        // nonzero count at creation time. onUpgrade also skips dropping it in that case.
        if(tableTwoCount!=0){
            db.execSQL(CREATE_TABLE_2);
            for (int i = 0; i < tableTwoCount; i++) {
                if(i<3) {
                    cv.put("unlocked", "true");
                    db.insert(TABLE_2, null, cv);
                }else{
                    cv.put("unlocked", "false");
                    db.insert(TABLE_2, null, cv);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        Log.w(UnlockHelper.class.getName(),
                "Upgrading database from version " + oldV + " to "
                        + newV + ", which will destroy all old data");
        // Drops and reseeds the tables, so all unlock progress is lost on a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_1);
        if(tableTwoCount!=0) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_2);
        }
        onCreate(db);
    }

    public Cursor getAllRecords(String table) {
        return dBase.query(table, null, null, null, null, null, null);
    }

    public void clear(String table) {
        dBase = this.getReadableDatabase();
        dBase.delete(table, null, null);
        dBase.close();
    }

    /**
     * Returns one flag per row in cursor order, or null for an empty table. For example, rows
     * true, false give {true, false}, with index i corresponding to row i.
     */
    public boolean[] getAll(String table) {
        open();

        Cursor cursor = getAllRecords(table);
        boolean arr[] = new boolean[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int count = 0;
            do {
                arr[count] =
                        Boolean.parseBoolean(cursor.getString(COL_UNLOCKED));
                count++;

            } while (cursor.moveToNext());
        } else {
            arr = null;
            close();
        }
        if (cursor != null) {
            cursor.close();
            close();
        }


        return arr;
    }

    public boolean get(String table, int row) {
        open();
        String where = ID + "=?";
        // Zero-based row 0 maps to _id 1. A missing row yields false.
        String[] whereArgs = new String[]{String.valueOf(row + 1)};
        String[] columns = {ID, UNLOCKED};
        Cursor c = dBase.query(table, columns, where, whereArgs, null, null, null, null);
        boolean value = false;
        if (c.moveToFirst()) {
            value = Boolean.parseBoolean(c.getString(COL_UNLOCKED));
        }
        c.close();
        close();
        return value;
    }

    /**
     * Returns the _id values of rows where unlocked = 'true', or null when there are none.
     */
    public int[] getSelected(String table) {
        // Example: if ids 1 and 3 are unlocked, the result is {1, 3}. Subtract 1 to get the row
        // indices that get and update take.
        open();
        String[] columns = {ID, UNLOCKED};
        String selectionArgs[] = {"true"};
        String where = UNLOCKED + "= ?";
        int arr[] = null;
        Cursor cursor = dBase.query(table, columns, where,
                selectionArgs, null, null, null);
        arr = new int[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int count = 0;
            do {
                cursor.getString(COL_UNLOCKED);
                arr[count] =
                        Integer.parseInt(cursor.getString(COL_ID));
                count++;

            } while (cursor.moveToNext());
        } else {
            arr = null;
        }
        if (cursor != null) {
            cursor.close();
            close();
        }

        return arr;
    }


    public void insert(String table, String column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        long id = dBase.insert(table, null, cv);

        Log.i("row=", Long.toString(id));
    }


    /**
     * Returns the number of rows changed, which is 0 when no row has _id row + 1.
     */
    public int update(String table, int row, String unlocked) {
        ContentValues v = new ContentValues();
        v.put(UNLOCKED, unlocked);
        open();
        int rowsUpdated = dBase.update(table, v,
                ID + " = ?", new String[]{String.valueOf(row + 1)});
        close();
        return rowsUpdated;
    }

    /**
     * The first `locked` inserts store "true" and the rest store "false". Needs open() first,
     * because insert uses the shared handle. After clear(), AUTOINCREMENT continues past the
     * highest id ever used, so the new ids no longer match row + 1.
     */
    public void initTable(String table, int locked, int total) {
        for (int i = 0; i < total; i++) {
            if (i < locked) {
                insert(table, UNLOCKED, "true");
            } else {
                insert(table, UNLOCKED, "false");
            }
        }
    }

    /**
     * Writes images[i] to _id i + 1. Rows beyond the array length are left unchanged.
     */
    public void updateTable(String table, boolean[] images){
        open();
        for(int i=0;i< images.length;i++){
            String whereClause = "_id="+(i+1);
            ContentValues arg = new ContentValues();
            arg.put(UNLOCKED,Boolean.toString(images[i]));
            dBase.update(table, arg, whereClause, null);
        }
        close();
    }
}
