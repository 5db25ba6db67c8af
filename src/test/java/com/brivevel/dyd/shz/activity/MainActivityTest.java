package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void showsNearbyStoresNearestFirst() {
		placeDevice("前门大街");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.listView);
		waitFor(() -> list.getRefreshableView().getAdapter().getCount() > 4);
		assertEquals("前门大街\u2193", DianyadianApplication.indexMenuItem.getTitle().toString());
		assertEquals(4, main.getSupportActionBar().getTabCount());
		assertEquals("邻家便利店(前门店)", ((IndexListViewModel) list.getRefreshableView().getAdapter().getItem(1)).getName());
	}
}
