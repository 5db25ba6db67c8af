/*
 * Runs a shop search that starts on the saved browsing history and switches to live server results
 * as the user types. Both modes share the single list all, and adapter.isSearching tells
 * onItemClick which mode the positions belong to. Each change to non-blank text clears the list,
 * stores Keyword in params and replaces any request in flight. Blank text cancels that request and
 * reloads history from SQLite. Opening a shop from either mode first records it in history with
 * the current time, then starts MendianActivity with the model.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.adapter.SearchAdapter;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MendianHistorySqliteOperate;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseBackActionBarActivity implements OnItemClickListener, OnQueryTextListener, OnClickListener, OnScrollListener {

	private RequestQueue mQueue;
	private Map<String, Object> params = new HashMap<String, Object>();

	private SearchAdapter adapter;
	private List<IndexListViewModel> all = new ArrayList<IndexListViewModel>();
	private ListView listView;
	private InputMethodManager imm;

	private Request<String> request;

	/**
	 * Kept so that onDestroy can close the database that operate writes through.
	 */
	private MyDatabaseOpenHelper helper;

	private MendianHistorySqliteOperate operate;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.search_activity);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		helper = new MyDatabaseOpenHelper(this);
		operate = new MendianHistorySqliteOperate(helper.getWritableDatabase());

		listView = (ListView) super.findViewById(R.id.listView);

		mQueue = Volley.newRequestQueue(this);

		adapter = new SearchAdapter(this, all);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// History is loaded before the search params are filled, so the first screen shows saved
		// shops without sending any request.
		findHistory();
		
		params.put("pageIndex", 1);
		params.put("pageSize", IBaseNetworkUrls.LINESIZE);
		params.put("sort", "0");
		params.put("longitude", super.getIntent().getDoubleExtra("longitude", 0));
		params.put("latitude", super.getIntent().getDoubleExtra("latitude", 0));
	}

	private void findHistory() {
		// Appends to all rather than replacing it, so callers clear the list first when they want
		// history alone.
		for (Iterator<IndexListViewModel> iter = operate
				.findAllHistory().iterator(); iter.hasNext();) {
			IndexListViewModel model = iter.next();
			all.add(model);
		}
		adapter.notifyDataSetChanged();
	}

	private void findSearch() {
		// 取消上一次未完成的搜索
		if (request != null) {
			request.cancel();
		}
		// Volley's add returns the request it was given, and it is kept so the next keystroke or a
		// cleared query can cancel it. No error listener is passed, so a failed search leaves the
		// list empty.
		request = mQueue.add(new CustomRequest(Method.POST, "https://api.shop-order.example/Shop/List",
				AuthUtil.convertAuth(params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.getInt("code") == 1) {
								// Rows are appended to a list that onQueryTextChange cleared just
								// before the request, so each keyword starts from an empty list.
								JSONArray arr = obj.getJSONArray("data");
								for (int i = 0; i < arr.length(); i++) {
									JSONObject jobj = arr.getJSONObject(i);
									IndexListViewModel model = new IndexListViewModel(
											jobj.getString("shzh"),
											jobj.getString("shmc"),
											(float) jobj.getDouble("yf"),
											(float) jobj.getDouble("meby"));
									model.setJuli(jobj.getString("jl"));
									model.setGonggao(jobj.getString("sjgg"));
									all.add(model);
								}
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, null));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In search mode, positions map directly onto all. The shop is then upserted into history:
		// update when findByMid finds its mid, insert otherwise, both stamped with the current
		// time. Errors in that write are only logged, so the shop still opens.
		if (adapter.isSearching()) {
			IndexListViewModel model = all.get(position);
			if (operate.findByMid(model.getMid()) != null) {
				try {
					model.setLastupdate(new Date());
					operate.update(model);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					model.setLastupdate(new Date());
					operate.insert(model);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(this, MendianActivity.class);
			intent.putExtra("mendianModel", model);
			super.startActivity(intent);
		} else {
			// 历史列表最后一项为清空历史
			if (position == all.size()) {
				operate.deleteAll();
				all.clear();
				adapter.notifyDataSetChanged();
			} else {
				IndexListViewModel model = all.get(position);
				if (operate.findByMid(model.getMid()) != null) {
					try {
						model.setLastupdate(new Date());
						operate.update(model);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						model.setLastupdate(new Date());
						operate.insert(model);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(this, MendianActivity.class);
				intent.putExtra("mendianModel", model);
				super.startActivity(intent);
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.custom:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		// The search view is expanded as soon as the menu is built, so the field is already open.
		// Collapsing it hides the keyboard and closes the screen.
		MenuItemCompat.expandActionView(item);
		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return false;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
				}
				finish();
				return false;
			}
		});
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setQueryHint("请输入商家名");
		searchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Whitespace-only text counts as empty, so "  " shows history, while " ab" searches with
		// the untrimmed text as Keyword.
		if (newText != null && !"".equals(newText.trim())) {
			adapter.setSearching(true);
			all.clear();
			adapter.notifyDataSetChanged();
			params.put("Keyword", newText);
			findSearch();
		} else {
			// 取消未完成的搜索，结果不混入历史
			if (request != null) {
				request.cancel();
			}
			// findHistory notifies the adapter itself, so the list needs no separate refresh after
			// this clear.
			adapter.setSearching(false);
			all.clear();
			findHistory();
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change, including the start of a drag, hides the keyboard so it does
		// not cover the list.
		if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
		// The database helper is closed last, after the queue is stopped and the superclass
		// teardown has run.
		helper.close();
	}
}
