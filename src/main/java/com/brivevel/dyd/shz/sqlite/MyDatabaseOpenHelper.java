/*
 * Defines the schema of the app's SQLite database. On first open it creates three tables:
 * mendianhistory keyed by mid, member keyed by username, and locationhistroy keyed by name. On any
 * version change it drops all three and rebuilds them, so no stored row survives an upgrade.
 */
package com.brivevel.dyd.shz.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String MENDIANHISTORY = "mendianhistory";
	private static final String MEMBER = "member";
	private static final String LOCATIONHISTROY = "locationhistroy";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * discards every stored row.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "dianyadian.db";
	
	public MyDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE "+MENDIANHISTORY+" (mid VARCHAR(20) PRIMARY KEY,name VARCHAR(100) NOT NULL,lastupdate DATE,peisongPrice number default 0,youhuiPrice number default 0,gonggao VARCHAR(200))";
		db.execSQL(sql);
		sql = "CREATE TABLE "+MEMBER+" (username VARCHAR(200) PRIMARY KEY,password VARCHAR(100) NOT NULL,token VARCHAR(100),name VARCHAR(100),islogin BOOLEAN DEFAULT false)";
		db.execSQL(sql);
		sql = "CREATE TABLE "+LOCATIONHISTROY+" (name VARCHAR(200) PRIMARY KEY,latitude NUMBER DEFAULT 0.0,longitude NUMBER DEFAULT 0.0,lastUpdate DATE)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops must run before onCreate, because its CREATE TABLE statements lack IF NOT
		// EXISTS and would fail on a table that still exists.
		String sql = "drop table if exists "+MENDIANHISTORY;
		db.execSQL(sql);
		sql = "drop table if exists "+MEMBER;
		db.execSQL(sql);
		sql = "drop table if exists "+LOCATIONHISTROY;
		db.execSQL(sql);
		onCreate(db);
	}

}
