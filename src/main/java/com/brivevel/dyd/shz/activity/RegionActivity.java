/*
 * Lets the user pick a region in three steps by reusing this activity at levels 0, 1 and 2. Each
 * level lists the children of the parent code in sjbm, fetched from the area service. Tapping an
 * entry at level 0 or 1 starts a new instance one level deeper, passes the chosen region's code as
 * the next parent and appends its name to the comma-separated regionList. At level 2 the full path
 * goes to the order confirmation screen or the address screen, chosen by ordersFlag. A footer
 * stays under the list until a load succeeds, and failures show a view with a reload button.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionActivity extends BaseBackActionBarActivity implements
		OnClickListener, OnItemClickListener {

	private SimpleAdapter adapter;

	private RequestQueue mQueue;
	private Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Rows for the SimpleAdapter: each map holds regionId, the dqbm code, and name, the dqmc text.
	 * Only name is bound to the row layout.
	 */
	private List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();

	private RelativeLayout footerView, content;
	private ListView listView;
	private View networkFailedView;
	private Button reloadButton;
	/**
	 * level counts the step from 0 to 2; sjbm is the parent code whose children are listed, and it
	 * defaults to 1 when the extra is absent.
	 */
	private int level, sjbm;
	private String regionList;
	private boolean ordersFlag;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.region);

		level = super.getIntent().getIntExtra("level", 0);
		sjbm = super.getIntent().getIntExtra("sjbm", 1);
		regionList = super.getIntent().getStringExtra("regionList");
		ordersFlag = super.getIntent().getBooleanExtra("ordersFlag", false);
		System.out.println("reg=" + regionList);

		listView = (ListView) super.findViewById(R.id.listView);

		content = (RelativeLayout) super.findViewById(R.id.content);

		footerView = (RelativeLayout) super.getLayoutInflater().inflate(
				R.layout.index_listview_footer, null);
		networkFailedView = super.getLayoutInflater().inflate(
				R.layout.network_failed, null);
		reloadButton = (Button) networkFailedView
				.findViewById(R.id.failedButton);
		reloadButton.setOnClickListener(this);

		// Passing false makes the footer unselectable, so taps on it do not reach onItemClick
		// while it is shown.
		listView.addFooterView(footerView, null, false);

		adapter = new SimpleAdapter(this, all, R.layout.region_list_item,
				new String[] { "name" }, new int[] { R.id.name });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		mQueue = Volley.newRequestQueue(this);

		findRegion();
	}

	private void findRegion() {
		params.put("parent", sjbm);
		mQueue.add(new CustomRequest(Method.POST, "https://api.shop-order.example/Area/List",
				AuthUtil.convertAuth(params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.getInt("code") == 1) {
								// The footer is removed only on success, so it stays visible while
								// a reload is pending.
								listView.removeFooterView(footerView);
								JSONArray arr = obj.getJSONArray("data");
								for (int i = 0; i < arr.length(); i++) {
									JSONObject jobj = arr.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("regionId", jobj.getInt("dqbm"));
									map.put("name", jobj.getString("dqmc"));
									all.add(map);
								}
								adapter.notifyDataSetChanged();
							} else {
								content.addView(networkFailedView,
										IBaseNetworkUrls.RLP);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure partway through the array may already have appended
							// some rows, so they are cleared before the failed view is shown.
							all.clear();
							adapter.notifyDataSetChanged();
							content.addView(networkFailedView,
									IBaseNetworkUrls.RLP);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						content.addView(networkFailedView,
								IBaseNetworkUrls.RLP);
					}
				}));
	}

	@Override
	public void onClick(View v) {
		if (reloadButton == v) {
			// The failed view is removed first because a view can have only one parent, and a
			// later failure adds it to content again.
			content.removeView(networkFailedView);
			findRegion();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map = all.get(position);
		if (level != 2) {
			Intent intent = new Intent(this, RegionActivity.class);
			// Example: at level 0, tapping A starts level 1 with regionList "A,"; there, tapping B
			// starts level 2 with "A,B,". Each time sjbm is set to the tapped row's code.
			intent.putExtra("level", level == 0 ? 1 : 2);
			String nextRegionList = null;
			if (level == 0) {
				nextRegionList = map.get("name").toString() + ",";
			} else {
				nextRegionList = regionList + map.get("name").toString() + ",";
			}
			intent.putExtra("regionList", nextRegionList);
			System.out.println("mreg=" + nextRegionList);
			intent.putExtra("sjbm", Integer.parseInt(map.get("regionId")
					.toString()));
			intent.putExtra("ordersFlag", ordersFlag);
			super.startActivity(intent);
		} else {
			if (ordersFlag) {
				Intent intent = new Intent(RegionActivity.this,
						OrderConfirmActivity.class);
				// The last name is appended without a trailing comma, giving for example "A,B,C".
				// FLAG_ACTIVITY_CLEAR_TOP returns to the target if an instance is already in the
				// task and closes the region screens above it.
				intent.putExtra("regionList", regionList + map.get("name"));
				intent.putExtra("regionFlag", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				super.startActivity(intent);
			} else {
				Intent intent = new Intent(RegionActivity.this,
						AddressOperateActivity.class);
				intent.putExtra("regionList", regionList + map.get("name"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				super.startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}
}
