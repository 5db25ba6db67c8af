/*
 * Stores and reads IndexListViewModel entries in the mendianhistory table keyed by mid, using an
 * SQLiteDatabase owned by the caller. insert and update write the model's lastupdate as yyyy-MM-dd
 * HH:mm:ss text, so findAllHistory can order rows newest first by plain string comparison. Prices
 * are read back with getFloat. Only findAllHistory restores the gonggao text; findByMid leaves it
 * unset on the model.
 */
package com.brivevel.dyd.shz.sqlite.operate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivevel.dyd.shz.model.IndexListViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MendianHistorySqliteOperate {

	private static final String TABLENAME = "mendianhistory";
	private SQLiteDatabase db = null;
	
	public MendianHistorySqliteOperate(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	/**
	 * getLastupdate must not return null, because SimpleDateFormat.format throws on null. mid must
	 * be new, since db.insert adds no row for a primary key that already exists.
	 */
	public void insert(IndexListViewModel model) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("mid",model.getMid());
		cv.put("name",model.getName());
		cv.put("lastupdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(model.getLastupdate()));
		cv.put("peisongPrice",model.getPeisongPrice());
		cv.put("youhuiPrice",model.getYouhuiPrice());
		cv.put("gonggao", model.getGonggao());
		db.insert(TABLENAME, null, cv);
	}
	
	/**
	 * mid is not among the values written, so it only selects the row to change.
	 */
	public void update(IndexListViewModel model) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("name",model.getName());
		cv.put("lastupdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(model.getLastupdate()));
		cv.put("peisongPrice",model.getPeisongPrice());
		cv.put("youhuiPrice",model.getYouhuiPrice());
		cv.put("gonggao", model.getGonggao());
		db.update(TABLENAME, cv, "mid=?", new String[]{model.getMid()});
	}
	
	public List<IndexListViewModel> findAllHistory() {
		List<IndexListViewModel> all = new ArrayList<IndexListViewModel>();
		Cursor result = db.query(TABLENAME, new String[]{"mid","name","peisongPrice","youhuiPrice","gonggao"}, null, null, null, null, "lastupdate desc");
		result.moveToFirst();
		IndexListViewModel model = null;
		while(!result.isAfterLast()) {
			// Columns are read by position in the projection above, so reordering that array would
			// shift values into the wrong constructor arguments.
			model = new IndexListViewModel(result.getString(0), result.getString(1), result.getFloat(2), result.getFloat(3));
			model.setGonggao(result.getString(4));
			all.add(model);
			result.moveToNext();
		}
		result.close();
		return all;
	}
	
	public IndexListViewModel findByMid(String mid) {
		IndexListViewModel model = null;
		// mid is unique, so at most one row matches and the ordering has no effect; returns null
		// when nothing matches.
		Cursor result = db.query(TABLENAME, new String[]{"mid","name","peisongPrice","youhuiPrice"}, "mid=?", new String[]{mid}, null, null, "lastupdate desc");
		result.moveToFirst();
		while(!result.isAfterLast()) {
			model = new IndexListViewModel(result.getString(0), result.getString(1), result.getFloat(2), result.getFloat(3));
			result.moveToNext();
		}
		result.close();
		return model;
	}
	
	public void deleteAll() {
		db.delete(TABLENAME, null, null);
	}
}
