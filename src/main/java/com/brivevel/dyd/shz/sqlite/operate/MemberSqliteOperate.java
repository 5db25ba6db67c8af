/*
 * Maps MemberModel objects to and from the member table, keyed by username, over an SQLiteDatabase
 * supplied by the caller. The boolean islogin is bound as 1 or 0 when written and read back with
 * non-zero meaning true, which lets findByLastLogin select the signed-in account. updateAll clears
 * that flag on every row. findByLastLogin closes the database it was given, so that handle is
 * unusable after it returns.
 */
package com.brivevel.dyd.shz.sqlite.operate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivevel.dyd.shz.model.MemberModel;

public class MemberSqliteOperate {

	private static final String TABLENAME = "member";
	private SQLiteDatabase db = null;
	
	public MemberSqliteOperate(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	public void insert(MemberModel model) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("username",model.getUserName());
		cv.put("password",model.getPassword());
		cv.put("token",model.getToken());
		cv.put("islogin",model.isLogin());
		cv.put("name",model.getName());
		db.insert(TABLENAME, null, cv);
	}
	
	public void update(MemberModel model) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("username",model.getUserName());
		cv.put("password",model.getPassword());
		cv.put("token",model.getToken());
		cv.put("islogin",model.isLogin());
		cv.put("name",model.getName());
		// The row is located by the model's current username, so this cannot rename an account;
		// username is only rewritten to its own value.
		db.update(TABLENAME, cv, "username=?", new String[]{model.getUserName()});
	}
	
	public MemberModel findByUsername(String userName) {
		MemberModel model = null;
		Cursor result = db.query(TABLENAME, new String[]{"username","password","token","islogin","name"}, "username=?", new String[]{userName}, null, null, null);
		result.moveToFirst();
		while(!result.isAfterLast()) {
			model = new MemberModel(result.getString(0), result.getString(1), result.getString(2), result.getInt(3)==0?false:true);
			model.setName(result.getString(4));
			result.moveToNext();
		}
		result.close();
		return model;
	}
	
	public MemberModel findByLastLogin(boolean isLastLogin) {
		MemberModel model = null;
		// Selection arguments are strings, so the flag is passed as the text 1 or 0; SQLite
		// compares it with the numeric-affinity BOOLEAN column. If several rows carry the flag,
		// the loop keeps the last one read.
		Cursor result = db.query(TABLENAME, new String[]{"username","password","token","islogin","name"}, "islogin=?", new String[]{isLastLogin?"1":"0"}, null, null, null);
		result.moveToFirst();
		while(!result.isAfterLast()) {
			model = new MemberModel(result.getString(0), result.getString(1), result.getString(2), result.getInt(3)==0?false:true);
			model.setName(result.getString(4));
			result.moveToNext();
		}
		result.close();
		// Closes the caller's database after the cursor, so later calls on this operate object or
		// that db fail.
		db.close();
		return model;
	}
	
	/**
	 * Sets islogin to false on every row, leaving no account marked as signed in.
	 */
	public void updateAll() {
		ContentValues cv = new ContentValues();
		cv.put("islogin", false);
		db.update(TABLENAME, cv, null, null);
	}
	
	public void deleteByUsername(String userName) {
		db.delete(TABLENAME, "username=?", new String[]{userName});
	}
}
