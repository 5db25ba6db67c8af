/*
 * Shows the user's coupons in a list, lets them tick the ones to use, and sends that choice back
 * to the order confirmation screen. onCreate builds the list with a footer that stays while
 * loading, prepares the failure and empty views, and starts one POST through findXianjinquan. The
 * response fills the shared list `all`, which the adapter reads. Row taps flip each model's
 * checked flag. The finish menu item totals the checked coupons and starts OrderConfirmActivity.
 * The reload button removes the failure view and fetches again.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.adapter.OrderConfirmXjqListAdapter;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.XianjinquanModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XianjinquanListEditActivity extends BaseBackActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private RelativeLayout content;
	private RelativeLayout footerView;
	/**
	 * Backs the adapter by reference: the response appends to it, row clicks toggle its items, and
	 * the finish item reads it.
	 */
	private List<XianjinquanModel> all = new ArrayList<XianjinquanModel>();
	private OrderConfirmXjqListAdapter adapter;
	private RequestQueue mQueue;
	private View networkFailedView;
	private Button reloadButton;
	private View emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.xianjinquan_list);
		listView = (ListView) super.findViewById(R.id.listView);
		content = (RelativeLayout) super.findViewById(R.id.content);
		// The footer is inflated without a parent. It is added unselectable below and removed once
		// a successful response is parsed.
		footerView = (RelativeLayout) super.getLayoutInflater().inflate(R.layout.index_listview_footer, null);
		networkFailedView = super.getLayoutInflater().inflate(R.layout.network_failed, null);
		reloadButton = (Button) networkFailedView.findViewById(R.id.failedButton);
		reloadButton.setOnClickListener(this);
		// Inflated against listView only for layout params and not attached. It goes into content
		// only when the server returns an empty array.
		emptyView = super.getLayoutInflater().inflate(R.layout.empty_view, listView, false);
		((TextView) emptyView.findViewById(R.id.emptyTextView)).setText("暂无相关现金券");
		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(footerView, null, false);
		adapter = new OrderConfirmXjqListAdapter(this, all);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		mQueue = Volley.newRequestQueue(this);
		findXianjinquan();
	}

	private void findXianjinquan() {
		String url = "https://api.shop.example/Coupons/fGetCouponsForUser";
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String responseText) {
				try {
					JSONObject obj = new JSONObject(responseText);
					// Only code 1 counts as success. Any other code sends the user to login and
					// also shows the failure view.
					if (obj.getInt("code") == 1) {
						JSONArray arr = obj.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jobj = arr.getJSONObject(i);
							// Each element needs yhqbh, je, yxjssj and sfyx. A missing or mistyped
							// key throws, and the catch below handles it.
							XianjinquanModel model = new XianjinquanModel(jobj.getString("yhqbh"), jobj.getDouble("je"), jobj.getString("yxjssj"), jobj.getInt("sfyx"));
							all.add(model);
						}
						if (arr.length() == 0)
							content.addView(emptyView, IBaseNetworkUrls.RLP);
						// Runs for both empty and non-empty results, so the loading footer
						// disappears either way.
						listView.removeFooterView(footerView);
						adapter.notifyDataSetChanged();
					} else {
						LoginUtil.gotoLogin2(XianjinquanListEditActivity.this);
						content.addView(networkFailedView, IBaseNetworkUrls.RLP);
					}
				}
				catch (Exception e) {
					// A parse failure clears every entry, including those already added from this
					// response, so a partly valid reply shows no coupons.
					e.printStackTrace();
					all.clear();
					adapter.notifyDataSetChanged();
					content.addView(networkFailedView, IBaseNetworkUrls.RLP);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only the failure view is added here. The loading footer stays until a later
				// successful reload.
				content.addView(networkFailedView, IBaseNetworkUrls.RLP);
			}
		};
		mQueue.add(new CustomRequest(Request.Method.POST, url, AuthUtil.convertAuth2(null, this), listener, errorListener));
	}

	@Override
	public void onClick(View v) {
		if (reloadButton == v) {
			// The view is removed before refetching because adding a view that already has a
			// parent throws IllegalStateException.
			content.removeView(networkFailedView);
			findXianjinquan();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes `all` directly. The footer sits after the items and is not
		// selectable, so it never reaches here.
		XianjinquanModel model = all.get(position);
		model.setChecked(!model.isChecked());
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.xianjinquan_list_edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.finish:
				// Builds the ids from the checked coupons. For example, checked A (5.0) and B
				// (3.5) give "A,B," trimmed to "A,B", a count of 2 and a total of 8.5. With
				// nothing checked the result is "", 0 and 0.
				StringBuffer buffer = new StringBuffer();
				double xjqje = 0;
				int count = 0;
				for (XianjinquanModel model : all) {
					if (model.isChecked()) {
						buffer.append(model.getXjqbh()).append(",");
						count++;
						xjqje += model.getXjqje();
					}
				}
				if (buffer.length() > 0)
					buffer.deleteCharAt(buffer.length() - 1);
				Intent intent = new Intent(this, OrderConfirmActivity.class);
				intent.putExtra("xjqFlag", true);
				intent.putExtra("xjqIds", buffer.toString());
				intent.putExtra("xjqCount", count);
				intent.putExtra("xjqje", xjqje);
				// If an OrderConfirmActivity is already in the task, the activities above it, this
				// one included, are closed and that instance receives the extras.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				super.startActivity(intent);
				break;
		}
		// The superclass result is returned for every item, including finish.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatchers so no further requests are processed once the screen is
		// gone.
		mQueue.stop();
		super.onDestroy();
	}
}
