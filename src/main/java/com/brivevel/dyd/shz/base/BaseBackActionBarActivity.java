/*
 * Base for inner screens: onCreate turns on the action bar's up arrow, and onOptionsItemSelected
 * closes the activity when that arrow, android.R.id.home, is tapped, passing every other item to
 * the superclass. Subclasses that override either method need to call super to keep this
 * behaviour.
 */
package com.brivevel.dyd.shz.base;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * 内页基类：标题栏左上角返回按钮关闭当前页面
 */
public class BaseBackActionBarActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Returning true marks the event as handled, so the superclass never sees the home
			// item.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
