/*
 * Shows the reviews for the shop given by the shopid extra and leaves the list content to
 * PinjiaListAdapter, which owns the request queue.
 */
package com.brivevel.dyd.shz.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.adapter.PinjiaListAdapter;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;

import java.util.HashMap;
import java.util.Map;

public class PinjiaListActivity extends BaseBackActionBarActivity {

	private Map<String, Object> params = new HashMap<String, Object>();

	private PinjiaListAdapter adapter;

	private ListView listView;

	private String shopid;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pinjia_list);

		shopid = super.getIntent().getStringExtra("shopid");
		// The adapter receives this map, so the page index, shop id and page size must be in place
		// before the adapter is built and findIndexMendian is called.
		params.put("pageIndex", 1);
		params.put("shopid", shopid);
		params.put("pageSize", IBaseNetworkUrls.LINESIZE);
		
		listView = (ListView) super.findViewById(R.id.listView);

		adapter = new PinjiaListAdapter(this, params, listView);
		listView.setAdapter(adapter);
		adapter.findIndexMendian();
	}

	@Override
	protected void onDestroy() {
		// The queue belongs to the adapter, so this screen stops it through the adapter.
		adapter.getmQueue().stop();
		super.onDestroy();
	}
}
