/*
 * Tests the store search screen opened from the main screen's fourth tab: results follow the query
 * as it changes, opening a store records it in a local history shown when the query is empty, and
 * the history can be cleared. history reads the count straight from the SQLite table, and opened
 * checks that a store screen was started and returns its store id.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MendianHistorySqliteOperate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchActivityTest extends AppTestBase {

	private static String row(ListView list, int i) {
		TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
		return name.getText().toString();
	}

	private static int history() {
		MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(RuntimeEnvironment.getApplication());
		// The helper is closed after counting, so each call opens its own connection.
		int n = new MendianHistorySqliteOperate(helper.getReadableDatabase()).findAllHistory().size();
		helper.close();
		return n;
	}

	private static String opened(SearchActivity search) {
		Intent store = shadowOf(search).getNextStartedActivity();
		assertEquals(MendianActivity.class.getName(), store.getComponent().getClassName());
		return ((IndexListViewModel) store.getSerializableExtra("mendianModel")).getMid();
	}

	@Test
	public void liveSearchOpensStoreAndKeepsHistory() {
		MainActivity main = MainActivityTest.openWithStores();
		main.getSupportActionBar().getTabAt(3).select();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listView);
		assertEquals(0, list.getCount());
		EditText query = (EditText) search.findViewById(R.id.search_src_text);
		query.setText("便利");
		// Results arrive asynchronously after each change of text, so the count is awaited.
		waitFor(() -> list.getCount() == 2);
		assertEquals("邻家便利店(前门店)", row(list, 0));
		assertEquals("星光便利(三里屯店)", row(list, 1));
		query.setText("超市");
		waitFor(() -> list.getCount() == 1 && "阳光超市(王府井店)".equals(row(list, 0)));
		list.performItemClick(null, 0, 0);
		MendianActivity shop = Robolectric.buildActivity(MendianActivity.class, shadowOf(search).peekNextStartedActivity()).setup().get();
		assertEquals("阳光超市(王府井店)", shop.getSupportActionBar().getTitle().toString());
		assertEquals("S002", opened(search));

		// An empty query shows the history plus a last row that clears it.
		query.setText("");
		assertEquals(2, list.getCount());
		assertEquals("阳光超市(王府井店)", row(list, 0));
		assertEquals("清空搜索历史", row(list, 1));
		list.performItemClick(null, 0, 0);
		assertEquals("S002", opened(search));
		// Opening the same store a second time leaves a single history entry.
		assertEquals(1, history());
		list.performItemClick(null, 1, 0);
		assertEquals(0, list.getCount());
		assertEquals(0, history());

		query.setText("便利"); // cleared before the answer: the answer is dropped
		query.setText("");
		// Waits a fixed two seconds so a late answer for the dropped query would have had time to
		// fill the list.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(0, list.getCount());
	}
}
