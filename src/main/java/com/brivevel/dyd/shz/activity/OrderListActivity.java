/*
 * Lists orders in a ListView fed by OrdersListAdapter, inside a side menu drawer, with two action
 * bar tabs handled by OrdersListHeaderAdapter. Tapping a row opens the order detail screen with
 * that order's id. A RESULT_OK carrying a "position" extra marks that row finished and redraws the
 * list. The instance stores itself in a static application field. Lifecycle hooks report page time
 * to Umeng analytics, and teardown stops the adapter's request queue and frees image loader
 * memory.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.brivevel.dyd.shz.adapter.OrdersListAdapter;
import com.brivevel.dyd.shz.adapter.OrdersListHeaderAdapter;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.OrdersListModel;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import java.util.HashMap;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

public class OrderListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener{

	private ListView	listView;
	private OrdersListAdapter	adapter;
	private Map<String, Object> params = new HashMap<String, Object>();
	private boolean exitFlag;
	private OrdersListHeaderAdapter headerAdapter;
	private MenuDrawer mDrawer;
	private ActionBar	actionBar;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawer utility inflates the order_list layout, and the findViewById calls below
		// depend on it, so this must run first.
		mDrawer = new MenuDrawerUtil(this).getInstance(R.layout.order_list,1);
		
		actionBar = super.getSupportActionBar();
		// Tab mode is set before the tabs are added below.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The page size goes into the params map that the adapter receives, so its requests can
		// use it.
		params.put("pageSize", IBaseNetworkUrls.LINESIZE);
		listView = (ListView) super.findViewById(R.id.listView);
		adapter = new OrdersListAdapter(this,params,listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		headerAdapter = new OrdersListHeaderAdapter(this, adapter);
		headerAdapter.addTab(actionBar.newTab().setText("未送货"));
		headerAdapter.addTab(actionBar.newTab().setText("已送货"));
		
		DianyadianApplication.ordersListActivity = this;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode){
		case RESULT_OK:
			// If the extra is missing, position falls back to 0 and the first row is the one
			// changed.
			int position = data.getIntExtra("position", 0);
			// Changes only the in-memory row; notifyDataSetChanged then redraws it with the new
			// state.
			adapter.getAll().get(position).setOrdersState("TRADE_FINISHED");
			adapter.notifyDataSetChanged();
			break;
		}
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// The click position indexes the adapter's list directly, because this file adds no header
		// rows to the ListView.
		OrdersListModel ordersListModel = adapter.getAll().get(position);
		Intent intent = new Intent(OrderListActivity.this,OrdersDetailActivity.class);
		intent.putExtra("tid", ordersListModel.getOrdersId());
		super.startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// The home button toggles the drawer instead of navigating up.
			mDrawer.toggleMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("订单列表页");
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("订单列表页");
		MobclickAgent.onPause(this);
	}
	
	protected void onDestroy() {
		// These two steps run on every destroy, rotation included.
		ImageLoader.getInstance().clearMemoryCache();
		adapter.getmQueue().stop();
		super.onDestroy();
		// exitFlag is set only in onBackPressed, so the image loader is fully destroyed only when
		// the user leaves with back.
		if(exitFlag){
			ImageLoader.getInstance().destroy();
		}
	}
	
	public void onBackPressed() {
		exitFlag = true;
		super.onBackPressed();
	}
}
