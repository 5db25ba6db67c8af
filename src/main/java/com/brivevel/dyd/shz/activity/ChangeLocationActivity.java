/*
 * Lets the user pick a place, either from a saved history list or from a fresh one-shot position
 * fix, then saves it and hands its name and coordinates to MainActivity. The history comes from
 * SQLite through LocationHistorySqliteOperate and is the SimpleAdapter's own backing list, so
 * editing that list and calling notifyDataSetChanged redraws the rows. A tap on the header starts
 * the Tencent or the AMap locator, as DianyadianApplication.isTencentMap decides, and posts a
 * 12-second timeout. The Tencent callback names the place itself, while the AMap path first
 * reverse-geocodes the coordinates. Either success sets locationFinish, so the next tap on the
 * header saves the place and leaves instead of locating again.
 */
package com.brivevel.dyd.shz.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.LocationHistorySqliteOperate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeLocationActivity extends BaseBackActionBarActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener, Runnable,
		GeocodeSearch.OnGeocodeSearchListener,TencentLocationListener {

	private ListView listView;
	private View headerView;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> all;
	private LocationHistorySqliteOperate operate;
	private MyDatabaseOpenHelper helper;

	private RelativeLayout changeLocation;
	private TextView locationName;
	private ImageView locationImg;
	private ProgressBar progressBar;

	/**
	 * True once a fix has been named, which switches the header tap from starting a locate to
	 * using the place; only run sets it back to false.
	 */
	private boolean locationFinish;
	/**
	 * Display name of the last fix, also the history key passed to findByName.
	 */
	private String locationString;
	private TencentLocationManager mLocationManager;

	private double latitude;// 纬度
	private double longitude;// 经度
    /**
     * Any non-null value counts as a fix for run; the Tencent path stores a new AMapLocation here
     * only so that run sees it as set.
     */
    private AMapLocation aMapLocation;// 用于判断定位超时
	private LatLonPoint latLonPoint;
	/**
	 * Posts this activity's run as the timeout; it is created on the main thread, so run executes
	 * there.
	 */
	private Handler mHandler = new Handler();

	private MyLocationListener locationListener = new MyLocationListener();
	private LocationManagerProxy aMapLocManager = null;
	private GeocodeSearch geocoderSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.change_location_activity);

		// The database is opened writable because this screen inserts, updates and deletes history
		// rows; onDestroy closes the helper.
		helper = new MyDatabaseOpenHelper(this);
		operate = new LocationHistorySqliteOperate(helper.getWritableDatabase());
		all = operate.findAllHistory();
		System.out.println("all.count=" + all.size());
		
		mLocationManager = TencentLocationManager.getInstance(this);
		aMapLocManager = LocationManagerProxy.getInstance(this);

		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		listView = (ListView) super.findViewById(R.id.listView);
		headerView = super.getLayoutInflater().inflate(
				R.layout.change_location_header, null, false);

		changeLocation = (RelativeLayout) headerView
				.findViewById(R.id.changeLocation);
		locationName = (TextView) headerView.findViewById(R.id.locationName);
		locationImg = (ImageView) headerView.findViewById(R.id.locationImg);
		progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);

		changeLocation.setOnClickListener(this);
		// Adding the header with isSelectable false takes list position 0, so every history row's
		// position is one higher than its index in all.
		listView.addHeaderView(headerView, null, false);
		// Shows only the "title" key of each history map, in R.id.title.
		adapter = new SimpleAdapter(this, all,
				R.layout.change_location_adapter, new String[] { "title" },
				new int[] { R.id.title });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// A long press on a row opens the menu built in onCreateContextMenu.
		super.registerForContextMenu(listView);
	}

	/**
	 * 开始定位
	 */
	private void updateLocation() {
		// Removes any earlier listeners first, so repeated taps never register the same listener
		// twice.
		stopLocation();
        if(DianyadianApplication.isTencentMap){
        	mLocationManager.requestLocationUpdates(
    				TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_POI),
    				this);
        }else{
		 String locateType = "lbs";
		 // AMap reports at most every 2000 ms or after 10 m of movement, but the listener stops
		 // after its first fix.
		 aMapLocManager.requestLocationUpdates(
	                locateType, 2000, 10, locationListener);
		}
        
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:
			Intent intent = new Intent(this, SearchAddressActivity.class);
			super.startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.change_location_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts the header: the first history row arrives as position 1 and maps to
		// all.get(0).
		choose(this, operate, all.get(position - 1));
	}

	/** Saves the chosen place in the history and goes back to MainActivity with it (SearchAddressActivity too). */
	static void choose(Activity activity, LocationHistorySqliteOperate operate, Map<String, Object> map) {
		// The title is the key: an entry with that name is updated, otherwise a new one is
		// inserted. Storage failures are only printed, and the navigation below still runs.
		if (operate.findByName(map.get("title").toString()) == null) {
			try {
				operate.insert(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				operate.update(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("locationName", map.get("title").toString());
		// The map must hold latitude and longitude as Double, or these casts throw
		// ClassCastException.
		intent.putExtra("latitude", (Double) map.get("latitude"));
		intent.putExtra("longitude", (Double) map.get("longitude"));
		// CLEAR_TOP reuses a MainActivity already in the task and finishes the activities above
		// it, this one included.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == changeLocation) {
			if (!locationFinish) {
				// 开始定位
				locationName.setText("正在定位中...");
				locationImg.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				updateLocation();
				// If no fix is recorded within 12000 ms, run stops the locators and restores the
				// header.
				mHandler.postDelayed(this, 12000);
			} else {
				// Same save-and-return steps as choose, built from the fields of the last fix.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", locationString);
				map.put("latitude", latitude);
				map.put("longitude", longitude);
				if (operate.findByName(locationString) == null) {
					try {
						operate.insert(map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						operate.update(map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("locationName", locationString);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				super.startActivity(intent);
			}
		}
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// aMapLocManager is nulled in onDestroy, so both managers are checked before removing
		// listeners.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(locationListener);
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		helper.close();
		stopLocation();//停止定位
		if (aMapLocManager != null) {
			aMapLocManager.destroy();
			aMapLocManager = null;
		}
		// Drops a pending timeout, so run cannot touch this screen's views after it is destroyed.
		mHandler.removeCallbacks(this);
		
		super.onDestroy();
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only rCode 0 updates the header. Any other code clears the fix, so the timeout resets it.
		if (rCode == 0) {
			locationFinish = true;
			if (result != null && result.getRegeocodeAddress() != null) {
				if (result.getRegeocodeAddress().getPois().isEmpty()) {
					// With no POIs the name is street plus house number plus the 号 suffix; for
					// example, street Main Rd and number 12 give Main Rd12号.
					locationString = result.getRegeocodeAddress()
							.getStreetNumber().getStreet()
							+ result.getRegeocodeAddress().getStreetNumber()
									.getNumber() + "号";
				} else {
					// Otherwise the first POI's string form is used; the empty-string prefix turns
					// it into a String.
					locationString = "" + result.getRegeocodeAddress().getPois()
							.get(0);
				}
			}
			// If rCode is 0 but the result or its address is null, the header shows whatever
			// locationString already held.
			locationName.setText(locationString);
			locationImg.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} else {
			aMapLocation = null;
		}
	}

	/**
	 * Message 0 is sent only by run and puts the header back to its idle prompt with the icon in
	 * place of the spinner.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				locationName.setText("定位到当前位置");
				locationImg.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void run() {
		// Acts only when no fix has been recorded; a fix that arrived in time leaves the header
		// and locationFinish as they are.
		if (aMapLocation == null) {
			stopLocation();
			locationFinish = false;
			handler.obtainMessage(0).sendToTarget();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.delete:
			// Removes the row from the database by title first, then from the backing list at the
			// same header-adjusted index, then redraws.
			operate.deleteByName(all.get(menuInfo.position - 1).get("title").toString());
			all.remove(menuInfo.position - 1);
			adapter.notifyDataSetChanged();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The menu shown on a long press has a fixed header title and the items from
		// change_location_context_menu.
		menu.setHeaderTitle("操作");
		super.getMenuInflater().inflate(R.menu.change_location_context_menu,menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * 定位成功后回调函数
	 */
	private class MyLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// Only this AMapLocation overload does any work; the other callbacks are empty.
			aMapLocation = amapLocation;
			longitude = amapLocation.getLongitude();
			latitude = amapLocation.getLatitude();
			latLonPoint = new LatLonPoint(latitude, longitude);
			System.out.println("longitude=" + longitude + ",latitude="
					+ latitude);

			// 停止定位
			stopLocation();
			
			
			// Reverse-geocodes the point with radius 0 in AMAP coordinates; the answer arrives in
			// onRegeocodeSearched on this activity.
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0,GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
		}
	}

	@Override
	public void onLocationChanged(TencentLocation tencentLocation, int errorNo,String reason) {
		// errorNo and reason are not read, so every callback is treated as a fix and named from
		// its POI list or street fields.
		aMapLocation = new AMapLocation("");
		longitude = tencentLocation.getLongitude();
		latitude = tencentLocation.getLatitude();
		latLonPoint = new LatLonPoint(latitude, longitude);
		System.out.println("longitude=" + longitude + ",latitude=" + latitude);
		// 停止定位
		stopLocation();
		locationFinish = true;
		// The first POI's name is preferred; without POIs the name is street plus street number
		// plus 号.
		if(tencentLocation.getPoiList() != null && tencentLocation.getPoiList().size() > 0){
			TencentPoi tencentPoi = tencentLocation.getPoiList().get(0);
			locationString = tencentPoi.getName();
		}else{
			locationString = tencentLocation.getStreet()
					+ tencentLocation.getStreetNo() + "号";
		}
		locationName.setText(locationString);
		locationImg.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		
	}

}
