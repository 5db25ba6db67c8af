/*
 * Forward-geocodes a typed address with the AMap search service and lists the matching places.
 * Each result becomes a map with title, latitude and longitude kept in the list that backs a
 * SimpleAdapter showing only the title. Tapping a row hands that map and the location-history
 * database operator to ChangeLocationActivity.choose. The database helper is opened in onCreate
 * and closed in onDestroy.
 */
package com.brivevel.dyd.shz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.LocationHistorySqliteOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索地址界面
 */
public class SearchAddressActivity extends BaseBackActionBarActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

	private EditText searchEditText;
	private Button search;
	private SimpleAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	private GeocodeSearch geocoderSearch;
	private MyDatabaseOpenHelper helper;
	private LocationHistorySqliteOperate operate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.search_address);

		helper = new MyDatabaseOpenHelper(this);
		// Opens a writable database once for the history operator passed on each row tap.
		operate = new LocationHistorySqliteOperate(helper.getWritableDatabase());
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		searchEditText = (EditText) super.findViewById(R.id.searchEditText);
		search = (Button) super.findViewById(R.id.search);
		search.setOnClickListener(this);
		ListView listView = (ListView) super.findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, all, R.layout.change_location_adapter,
				new String[] { "title" }, new int[] { R.id.title });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (search == v) {
			String keyword = searchEditText.getText().toString().trim();
			if ("".equals(keyword)) {
				Toast.makeText(this, "请输入要搜索的地址", Toast.LENGTH_SHORT).show();
				return;
			}
			// Empty city argument leaves the search unrestricted by city; the result arrives in
			// onGeocodeSearched.
			geocoderSearch.getFromLocationNameAsyn(new GeocodeQuery(keyword, ""));
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// Cleared first so a failed or empty search also empties the previous results.
		all.clear();
		// Only rCode 0 with a non-null result is read; any other code falls through to the "not
		// found" toast.
		if (rCode == 0 && result != null) {
			for (GeocodeAddress address : result.getGeocodeAddressList()) {
				LatLonPoint point = address.getLatLonPoint();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", address.getFormatAddress());
				map.put("latitude", point.getLatitude());
				map.put("longitude", point.getLongitude());
				all.add(map);
			}
		}
		if (all.isEmpty()) {
			Toast.makeText(this, "没有找到相关地址", Toast.LENGTH_SHORT).show();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the backing list directly; the list has no header, so positions line
		// up.
		ChangeLocationActivity.choose(this, operate, all.get(position));
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate; the history operator must not be used
		// afterwards.
		helper.close();
		super.onDestroy();
	}
}
