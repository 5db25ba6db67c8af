/*
 * Reads and writes the locationhistroy table through an SQLiteDatabase handed in by the caller,
 * who opens and closes it. Callers pass and receive plain maps with the keys title, latitude and
 * longitude, and title is stored in the name column. insert and update stamp lastUpdate with the
 * current local time, and the list query returns rows newest first by that stamp. The caller
 * chooses insert or update: name is the primary key, so inserting a name already present adds no
 * row, and the return value of db.insert is not checked.
 */
package com.brivevel.dyd.shz.sqlite.operate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationHistorySqliteOperate {

	private static final String TABLENAME = "locationhistroy";
	private SQLiteDatabase db = null;
	
	public LocationHistorySqliteOperate(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	/**
	 * params must hold a non-null title and Double values under latitude and longitude. A missing
	 * title throws NullPointerException, and a value of another boxed type throws
	 * ClassCastException.
	 */
	public void insert(Map<String, Object> params) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("name",params.get("title").toString());
		// Text in yyyy-MM-dd HH:mm:ss form sorts in time order, which the lastUpdate desc ordering
		// in the queries below relies on.
		cv.put("lastUpdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		cv.put("latitude",(Double)params.get("latitude"));
		cv.put("longitude",(Double)params.get("longitude"));
		db.insert(TABLENAME, null, cv);
	}
	
	public void update(Map<String, Object> params) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("lastUpdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		cv.put("latitude",(Double)params.get("latitude"));
		cv.put("longitude",(Double)params.get("longitude"));
		// Rows are matched on name; if no row has that title, nothing changes.
		db.update(TABLENAME, cv, "name=?", new String[]{params.get("title").toString()});
	}
	
	public List<Map<String, Object>> findAllHistory() {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		Cursor result = db.query(TABLENAME, new String[]{"name","latitude","longitude"}, null, null, null, null, "lastUpdate desc");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop does
		// not run and an empty list is returned.
		result.moveToFirst();
		Map<String, Object> map = null;
		while(!result.isAfterLast()) {
			map = new HashMap<String, Object>();
			map.put("title", result.getString(0));
			map.put("latitude", result.getDouble(1));
			map.put("longitude", result.getDouble(2));
			all.add(map);
			result.moveToNext();
		}
		result.close();
		return all;
	}
	
	/**
	 * Returns null when no row has this name; since name is the primary key, at most one row can
	 * match.
	 */
	public Map<String, Object> findByName(String name) {
		Map<String, Object> map = null;
		Cursor result = db.query(TABLENAME, new String[]{"latitude","longitude"}, "name=?", new String[]{name}, null, null, "lastUpdate desc");
		result.moveToFirst();
		while(!result.isAfterLast()) {
			map = new HashMap<String, Object>();
			map.put("latitude", result.getDouble(0));
			map.put("longitude", result.getDouble(1));
			result.moveToNext();
		}
		result.close();
		return map;
	}
	
	public void deleteAll() {
		db.delete(TABLENAME, null, null);
	}
	
	public void deleteByName(String name) {
		db.delete(TABLENAME, "name=?", new String[]{name});
	}
}
