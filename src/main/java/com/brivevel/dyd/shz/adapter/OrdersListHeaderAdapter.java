/*
 * Connects action-bar tabs to an orders list. Selecting or reselecting a tab routes to setSort,
 * which maps the tab position to a comma-separated order-state filter. setSort then resets the
 * list to page one and reloads it. As a pager, this adapter reports no pages.
 */
package com.brivevel.dyd.shz.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue.RequestFilter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivevel.dyd.shz.activity.OrderListActivity;

public class OrdersListHeaderAdapter extends FragmentPagerAdapter implements
		TabListener {

	private ActionBar mActionBar;
	private OrdersListAdapter listAdapter;
	private String sort;
	
	public OrdersListHeaderAdapter(OrderListActivity context, OrdersListAdapter listAdapter) {
		super(context.getSupportFragmentManager());
		this.listAdapter = listAdapter;
		mActionBar = context.getSupportActionBar();
	}

	/**
	 * The listener is set before the tab is added. The ActionBar selects the first tab added, so
	 * adding it fires onTabSelected and starts the first load.
	 */
	public void addTab(Tab tab) {
		tab.setTabListener(this);
		mActionBar.addTab(tab);
		this.notifyDataSetChanged();
	}
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		System.out.println("onTabReselected");
		// Reselecting the current tab runs the same reset and reload.
		setSort(tab.getPosition());
	}
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		System.out.println("onTabSelected");
		setSort(tab.getPosition());
	}
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}
	
	@Override
	public Fragment getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}
	
	public void setSort(int position) {
		// Positions other than 0 and 1 keep the previous filter. If no tab has matched yet, sort
		// is still null.
		switch (position) {
		case 0:
			sort = "WAIT_SELLER_ACCEPT,WAIT_SELLER_SEND_GOODS,WAIT_BUYER_PAY";
			break;
		case 1:
			sort = "WAIT_BUYER_CONFIRM_GOODS,TRADE_BUYER_SIGNED,TRADE_FINISHED,TRADE_BUYER_CONFIRM";
			break;
		default:
			break;
		}
		// reset paging and drop pending requests before reloading with the new filter
		listAdapter.getAll().clear();
		listAdapter.notifyDataSetChanged();
		listAdapter.setFinish(false);
		listAdapter.setCurrentPage(1);
		listAdapter.getParams().put("pageIndex", 1);
		listAdapter.getParams().put("statez", sort);
		// This filter accepts every request, so all requests on the shared queue are cancelled,
		// not only this list's own.
		listAdapter.getmQueue().cancelAll(new RequestFilter() {
			@Override
			public boolean apply(Request<?> arg0) {
				return true;
			}
		});
		// Clears the image memory cache before the reload.
		ImageLoader.getInstance().clearMemoryCache();
		listAdapter.findIndexMendian();
	}
}
