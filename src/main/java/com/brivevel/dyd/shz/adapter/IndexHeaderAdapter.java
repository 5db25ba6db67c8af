/*
 * Acts as a tab listener on MainActivity's action bar rather than as a pager: getItem returns null
 * and getCount returns 0. Tabs 0 to 2 set the sort value "0", "1" or "2" in IndexListAdapter's
 * params. Once location is known, they also reset that list to page 1 and reload it. Tab 3 opens
 * SearchActivity with the coordinates, but only after location is finished.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.brivevel.dyd.shz.activity.MainActivity;
import com.brivevel.dyd.shz.activity.SearchActivity;

public class IndexHeaderAdapter extends FragmentPagerAdapter implements ActionBar.TabListener {

	private MainActivity context;
	private ActionBar mActionBar;
	private IndexListAdapter listAdapter;
	/**
	 * Holds the last selected sort tab. Tab 3 is never stored here, so it keeps the sort tab in
	 * use.
	 */
	private int position;
	/** 位置信息是否获取完成 */
	private boolean locationFinish;
	private String sort;
	
	public int getPosition() {
		return position;
	}
	
	/**
	 * Until this is set true, tab changes only record the sort, with no reload and no search
	 * launch.
	 */
	public void setLocationFinish(boolean locationFinish) {
		this.locationFinish = locationFinish;
	}
	
	public IndexHeaderAdapter(MainActivity context, IndexListAdapter listAdapter) {
		super(context.getSupportFragmentManager());
		this.context = context;
		this.listAdapter = listAdapter;
		mActionBar = context.getSupportActionBar();
	}

	@Override
	public Fragment getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}
	
	public void addTab(ActionBar.Tab tab) {
		// This adapter is attached as the tab's listener before the tab is added, so later
		// selections reach setSort.
		tab.setTabListener(this);
		mActionBar.addTab(tab);
		notifyDataSetChanged();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {
		System.out.println("onTabReselected");
		// Reselecting a tab reruns setSort, so tapping the current sort tab reloads from page 1
		// and tapping tab 3 again reopens search.
		setSort(tab.getPosition());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		System.out.println("onTabSelected");
		if (tab.getPosition() != 3)
			position = tab.getPosition();
		setSort(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction arg1) {

	}
	
	public void setSort(int position) {
		if (position == 3) {
			if (locationFinish) {
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("longitude", context.getLongitude());
				intent.putExtra("latitude", context.getLatitude());
				// NO_HISTORY keeps the search screen out of the back stack once the user leaves
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(intent);
			}
		}
		else {
			switch (position) {
				case 0:
					sort = "0";
					break;
				case 1:
					sort = "1";
					break;
				case 2:
					sort = "2";
					break;
			}
			// The sort is stored even before location is ready, so the first fetch after location
			// uses it. A position above 3 leaves the previous sort unchanged.
			listAdapter.getParams().put("sort", sort);
			if (locationFinish) {
				// The list is emptied and paging reset to 1, both in the adapter and in the
				// pageIndex param, before findIndexMendian, so results start from the first page.
				listAdapter.getAll().clear();
				listAdapter.notifyDataSetChanged();
				listAdapter.setFinish(false);
				listAdapter.setCurrentPage(1);
				listAdapter.getParams().put("pageIndex", 1);
				listAdapter.findIndexMendian();
			}
		}
	}
}
