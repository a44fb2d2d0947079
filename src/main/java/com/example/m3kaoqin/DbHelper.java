/*
 * Opens the app's SQLite database and creates its schema. On a database's first creation, onCreate
 * runs both CREATE TABLE statements. One table holds people (name, card, class, uid, type). The
 * other holds records of a number, a time text, a member uid, picture data and a type.
 */
package com.example.m3kaoqin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper{
	/**
	 * ListActivity reads the id, Name, Card, Class and Usertype columns by these exact names, so
	 * renaming any of them breaks that read.
	 */
	public final static String  CREATE_STU = "CREATE TABLE user (" +
			"id INTEGER PRIMARY KEY  AUTOINCREMENT," +
			"Name text, " +
			"Card text," +
			"Class text," +
			"Uid INTEGER," +
			"Usertype int)";
    public final static String  CREATE_DATE = "CREATE TABLE notup (" +
			"id INTEGER PRIMARY KEY  AUTOINCREMENT," +
			"icNumber text," +
			"icDateTime text," +
			"memberUid INTEGER," +
			"picData text," +
			"Usertype int)";

    private Context context;
    
    public DbHelper(Context contex,String name,SQLiteDatabase.CursorFactory factory,int version){
		super(contex,name,factory,version);
	    this.context=contex;
}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables are made in this one call, so a fresh database always gets both.
		db.execSQL(CREATE_STU);
	    db.execSQL(CREATE_DATE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
