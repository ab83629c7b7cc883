/*
 * Stores quote records in a local SQLite database with three tables of the same shape: an
 * auto-increment id, name text, quote text and an integer category. It offers insert, lookup,
 * update, delete and existence checks on any of them, chosen by table name. Each public operation
 * calls open() to put the writable database into the shared dBase field, runs its statement, and
 * calls close() before returning, so no connection is kept between calls. getAllRecords does not
 * do this: it uses dBase as it is, so open() must have been called first. Rows come back either as
 * Quote objects or as raw Cursors.
 */
package com.landalin.wallpaperslib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MySQLite extends SQLiteOpenHelper implements BaseColumns {
	
	public static final String TABLE_FAVORITES = "favorites";
	public static final String TABLE_MY_QUOTES = "myquotes";
	public static final String TABLE_MY_READ = "read";
	
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String QUOTE = "quote";
	public static final String CATEGORY = "category"; 

	/**
	 * Positional column indexes. They match the order in allColumns and the column order in the
	 * create statements, so they hold both for queries with allColumns and for queries with a null
	 * projection.
	 */
	public static final int COL_ID = 0;
	public static final int COL_NAME = 1;
    public static final int COL_QUOTE = 2;
	public static final int COL_CATEGORY = 3;
	
	public static final String READ_QUOTE_INDEX = "q_index";

	private static final String DATABASE_NAME = "qbase.db";
	/**
	 * Raising this number makes the helper run onUpgrade, which drops all three tables.
	 */
	private static final int DATABASE_VERSION = 1;
    /**
     * Shared handle that each open() call replaces and close() closes; every method reads it
     * between those two calls.
     */
    SQLiteDatabase dBase;
    int number;
    private String[] allColumns = { ID, NAME, QUOTE, CATEGORY };
    
    // Database creation sql statement
    private static final String CREATE_TABLE_FAVORITES = "create table "
      + TABLE_FAVORITES + "( " + ID
      + " integer primary key autoincrement, " + NAME + " TEXT, " + QUOTE + " TEXT, " + CATEGORY + " integer"
      + ");";

    private static final String CREATE_TABLE_MY_QUOTES = "create table "
      + TABLE_MY_QUOTES + "( " + ID
      + " integer primary key autoincrement, " + NAME + " TEXT, " + QUOTE + " TEXT, " + CATEGORY + " integer"
      + ");";
    
    private static final String CREATE_TABLE_MY_READ = "create table "
    	      + TABLE_MY_READ + "( " + ID
    	      + " integer primary key autoincrement, " + NAME + " TEXT, " + QUOTE + " TEXT, " + CATEGORY + " integer"
    	      + ");";

	public MySQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * Inserts one row from the quote's name, full text and category. The id comes from
     * autoincrement, so quote.id is not used here.
     */
    public void add(String table, Quote quote) {
        open();
    	ContentValues values = new ContentValues();
    	values.put(NAME, quote.name);
    	values.put(QUOTE, quote.quote_full);
    	values.put(CATEGORY, quote.category);    

    	dBase.insert(table, null, values);
    	close();
    }
    
    /**
     * Builds a Quote from the cursor's current row by column position. The id and category are
     * read as strings and parsed, so a NULL or non-numeric value in either column makes parseInt
     * throw NumberFormatException.
     */
    private Quote curToQuote(Cursor cursor) {
    	int id = Integer.parseInt(cursor.getString(COL_ID));
    	String myName = cursor.getString(COL_NAME);
    	String quote_full = cursor.getString(COL_QUOTE);
    	int category = Integer.parseInt(cursor.getString(COL_CATEGORY));

    	return new Quote(id, quote_full, myName, category, true);
    }
    
    /**
     * Returns every row and column of the table in no set order. It does not open the database
     * itself, so callers must have called open() first, as getAll does.
     */
    public Cursor getAllRecords(String table) {
        return  dBase.query(table,
           null, null, null, null, null, null);
    }
  
    /**
     * Reads the whole table into a list, one Quote per row in cursor order. An empty table yields
     * null rather than an empty list, so callers must check for null.
     */
    public List <Quote> getAll(String table) {
    	open();
      Cursor cursor = getAllRecords(table);
      List <Quote> quotes = new ArrayList<Quote>();
      if (cursor.moveToFirst())
        do {
        	Quote quote = curToQuote(cursor);
            quotes.add(quote);
        } while (cursor.moveToNext());
      else  {
    	  close();
    	  quotes = null;
      }
      
      cursor.close();
      close();
      return quotes;
    }
    
    //  Get a single quote back
    public Cursor get(String table, int id) {
    	// Looks up the row by id and moves the cursor to its first row; the cursor itself is
    	// returned and the caller is left to close it.
    	open();
        Cursor cursor = dBase.query(table,
        		allColumns, ID + "=?",
        		new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

    	close();
        return cursor;
    }
    
    /**
     * Finds the first row whose quote text equals the argument exactly and returns it as a Quote,
     * or null when no row matches.
     */
    public Quote get(String table, String quote) {
    	open();
        Cursor cursor = dBase.query(table,
        		allColumns, QUOTE + "=?",
        		new String[] { String.valueOf(quote) }, null, null, null, null);
        // moveToFirst returns false on an empty result, which sends the no-match case on to the
        // null return below.
        if ((cursor != null)&&(cursor.moveToFirst())) {
            int id = Integer.parseInt(cursor.getString(COL_ID));
            String myName = cursor.getString(COL_NAME);
            String quote_full = cursor.getString(COL_QUOTE);
            int category = Integer.parseInt(cursor.getString(COL_CATEGORY));

            cursor.close();
            
            close();
            return new Quote(id, quote_full, myName, category, true);
        }
        cursor.close();
    	close();
        return null;
    }
    
    // Get a single quote back
    public Quote select(String table, int id) {
    	open();
        Cursor cursor = dBase.query(table,
        		allColumns, ID + "=?",
        		new String[] { String.valueOf(id) }, null, null, null, null);
        // Unlike get by text, the result takes its id from the argument rather than reading it
        // from the row.
        if ((cursor != null)&&(cursor.moveToFirst())) {
        	
            String myName = cursor.getString(COL_NAME);
            String quote_full = cursor.getString(COL_QUOTE);
            int category = Integer.parseInt(cursor.getString(COL_CATEGORY));
          
            cursor.close();
        	close();
            return new Quote(id, quote_full, myName, category, true);
        }
        cursor.close();
    	close();
        return null;
    }
    
    /**
     * Overwrites the name, quote text and category of the row whose id equals quote.id. Returns
     * the number of rows changed, which is 0 when no row has that id.
     */
    public int update(String table, Quote quote) {
    	open();
        ContentValues values = new ContentValues();
        values.put(NAME, quote.name);
        values.put(QUOTE, quote.quote_full);
        values.put(CATEGORY, quote.category);
        int res = dBase.update(table, values, ID + " = ?",
          new String[] { String.valueOf(quote.id) });
    	close();
    	return res;
    }

    /**
     * Removes every row because there is no where clause; the table itself stays.
     */
    public void delete(String table) {
    	open();
    	dBase.delete(table, null, null);
    	close();
    }
    
    public int delete(String table, int id) {
    	open();
    	int res = dBase.delete(table, ID + " = ?", new String[] { String.valueOf(id) });
    	close();
    	return res;
    }
    
	/**
	 * Deletes by exact text match, so every row holding the same quote text is removed at once.
	 * Returns how many rows were removed.
	 */
	public int delete(String table, String quote) {
    	open();
    	int res = dBase.delete(table, QUOTE + " = ?", new String[] { String.valueOf(quote) });
    	close();
    	return res;
    }
	
	/**
	 * Changes only the name and quote text; the category column keeps its stored value.
	 */
	public int update(String table, String name, String quote, int id) {
    	open();
        ContentValues values = new ContentValues();
        values.put (NAME, name);
        values.put(QUOTE, quote);
        
        int res = dBase.update(table, values, ID + " = ?",
          new String[] { String.valueOf(id) });
    	close();
    	return res;
    }
	
    // Checks whether the table has any rows; creates the read table if the query fails
    public boolean isCreated(String table) {
    	open();
    	
    	Cursor rs;
    	boolean result;
    	try {
    	    Log.e("GOOD WORK", "rs not null"); 
    	    // When the table does not exist, this query throws SQLiteException and control moves
    	    // to the catch block.
    	    rs = dBase.rawQuery("SELECT * FROM " + table + ";", null);
    	    
    	} catch (SQLiteException e) {
    	    Log.e("My App", e.toString(), e);
    	    // Creates the read table whatever table was asked for, then repeats the query.
    	    dBase.execSQL(CREATE_TABLE_MY_READ); 
    	    rs = dBase.rawQuery("SELECT * FROM " + table + ";", null);
    	}
    	
    	// The result is true exactly when the queried table holds at least one row.
    	if (rs.getCount() != 0) {
    		result=true;
    		}
    	else {
    		result=false;
    	}
    	
    	rs.close();
    	close();
    	return result;
    }
    
    /**
     * Returns true when at least one row has exactly this quote text.
     */
    public boolean inTable(String table, String quote) {
        open();
        Cursor cursor = dBase.query(table,
        		allColumns, QUOTE+"=?",
        		new String[] { String.valueOf(quote) }, null, null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            close();
            return true;
        } 
        cursor.close();
        close();
        return false;
    }

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_FAVORITES);
		database.execSQL(CREATE_TABLE_MY_QUOTES);
		database.execSQL(CREATE_TABLE_MY_READ);
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(MySQLite.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Tables are dropped first so that onCreate's plain create statements do not fail on
		// tables that already exist.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_QUOTES);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_READ);
		onCreate(database);
	}
	
	public void open() throws SQLException 
	  {
	    // getWritableDatabase creates the file and runs onCreate on first use, and runs onUpgrade
	    // when the stored version is lower than DATABASE_VERSION.
	    dBase = this.getWritableDatabase();
	  }

	@Override
	public void close() {
		// Closes only the handle from the last open(); the null check covers a close() that comes
		// before any open().
		if (dBase!=null) dBase.close();
	}
}
