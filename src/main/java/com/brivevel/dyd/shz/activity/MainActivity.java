/*
 * Home screen that finds the user's position, shows a place name in the first menu item's title
 * and loads a paged list of nearby stores into a pull-to-refresh list. onCreate builds the list
 * and tabs, then asks the server which location provider to use. The reply, or a failed request,
 * starts a fix through AMap or the Tencent location manager, and this activity's own run() acts as
 * a 12-second timeout for that fix. A fix writes latitude, longitude and a place-name keyword into
 * params, the request map handed to the list adapter, and the first fix sets locationFinish and
 * loads page 1. Later pull-downs reload page 1 only once locationFinish is set, and onNewIntent
 * can replace the location with coordinates passed in extras.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;
import com.umeng.analytics.MobclickAgent;
import com.brivevel.dyd.shz.adapter.IndexHeaderAdapter;
import com.brivevel.dyd.shz.adapter.IndexListAdapter;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CheckUpdateUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import java.util.HashMap;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;

/**
 * 首页，发现附近门店商家且配送该位置的商家列表
 */
public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, Runnable, GeocodeSearch.OnGeocodeSearchListener,TencentLocationListener {
	private PullToRefreshListView listView;
	private IndexListAdapter adapter;
	private IndexHeaderAdapter headerAdapter;
	private MenuDrawer mDrawer;
	private boolean exitFlag;
	/**
	 * Suffix appended to every place-name title shown in the first menu item.
	 */
	private static final String IDENTIFIER = "\u2193";
	private LocationManagerProxy aMapLocManager = null;
	private  TencentLocationManager mLocationManager;
	private double longitude, latitude;
	private ActionBar actionBar;
	
	/**
	 * Becomes true after the first place lookup succeeds or a location arrives through
	 * onNewIntent. It decides whether a pull-down loads stores or restarts locating, and it makes
	 * the first-load block in the location callbacks run only once.
	 */
	private boolean locationFinish;
	/**
	 * Request parameters handed to the adapter at construction, then filled with coordinates and
	 * the keyword by the location callbacks and onNewIntent.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private MyLocationListener locationListener = new MyLocationListener();
	/**
	 * Non-null means a fix has arrived. The Tencent path stores a placeholder here just for that
	 * purpose, and run() reads it to decide whether to fall back.
	 */
	private AMapLocation aMapLocation;

	/**
	 * Posts this activity's run() as the location timeout.
	 */
	private Handler mHandler = new Handler();
	
	private LatLonPoint latLonPoint ;
	private GeocodeSearch geocoderSearch;

	private String locationName;
	private RequestQueue mQueue;
	
	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageLoader(this); // 返回键退出时 ImageLoader 被销毁，再次进入时重新初始化
		mDrawer = new MenuDrawerUtil(this).getInstance(R.layout.activity_main, 0);
		actionBar = super.getSupportActionBar();
		actionBar.setTitle(null);
		// 初始化请求参数
		params.put("pageSize", IBaseNetworkUrls.LINESIZE);
		// 排序方式
		params.put("sort", "0");
		params.put("version", "v2.0");
		listView = (PullToRefreshListView) super.findViewById(R.id.listView);
		System.out.println("listView="+listView);
		adapter = new IndexListAdapter(this, params, listView.getRefreshableView(), listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		headerAdapter = new IndexHeaderAdapter(this, adapter);
		headerAdapter.addTab(actionBar.newTab().setText("距离最近"));
		headerAdapter.addTab(actionBar.newTab().setText("销量最高"));
		headerAdapter.addTab(actionBar.newTab().setText("评价最高"));
		headerAdapter.addTab(actionBar.newTab().setText("搜索"));
		// Before any location is known, a pull-down hides the footer controls and restarts
		// locating with a fresh 12-second timeout instead of requesting stores.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (locationFinish) { // 定位信息获取成功,才请求网络.
					// 取消请求队列
					adapter.getmQueue().cancelAll(new RequestQueue.RequestFilter() {
						// Returning true for every request cancels everything pending in the
						// adapter's queue, so an older page request can't deliver after the reset
						// to page 1.
						public boolean apply(Request<?> request) {
							return true;
						}
					});

					System.out.println("onRefresh..................");
					// Reset to page 1 before fetching: the adapter's currentPage and the pageIndex
					// parameter are both set to 1, and the finished flag is cleared.
					adapter.setRefreshingNetwork(true);
					adapter.setFinish(false);
					adapter.setCurrentPage(1);
					adapter.getParams().put("pageIndex", 1);
					adapter.findIndexMendian();
				} else {
					adapter.getFooterButton().setVisibility(View.GONE);
					adapter.getFooterProgressbar().setVisibility(View.GONE);
					updateLocation();
					// Reruns run() after 12000 ms in case no fix arrives.
					mHandler.postDelayed(MainActivity.this, 12000);
				}
			}
		});

		mLocationManager = TencentLocationManager.getInstance(this);
		aMapLocManager = LocationManagerProxy.getInstance(this);

		// 检测版本更新
		RequestQueue mQueue = Volley.newRequestQueue(this);
		CheckUpdateUtil.checkUpdate(mQueue, this, null);
		LoginUtil.checkVersion(this, mQueue);

		DianyadianApplication.mainActivity = this;
		// 初始化逆地理编码搜索
		geocoderSearch = new GeocodeSearch(this);
		// 设置逆地理编码结果回调
		geocoderSearch.setOnGeocodeSearchListener(this);
		
		// 刷新
		listView.setRefreshing();
		// Must be stored before switchLocationMap, which sends its request through this.mQueue.
		this.mQueue = mQueue;
		this.switchLocationMap();

		
		
	}

	public void initImageLoader(Context context) {
		// Keeps one size per image in memory, names disk files by an MD5 of the URI, caps the disk
		// cache at 50*1024*1024 = 52,428,800 bytes, and serves the most recently requested image
		// first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	
	/**
	 * 根据服务器配置选择腾讯或高德定位
	 */
	private void switchLocationMap() {
		// The provider choice comes from the server. Whatever the outcome, exactly one of the two
		// listeners runs, and each of them calls firstLocation.
		this.mQueue.add(new CustomRequest(Request.Method.POST, "https://capi.shopapi.example/Oauth/MapUser", AuthUtil
				.convertAuth(null), new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 1) {
						JSONObject jobj = jsonObject.getJSONObject("data");
						int use = jobj.getInt("use");
						// Only use == 1 selects Tencent, and any other value selects AMap. If code
						// is not 1 or parsing throws, the flag keeps its current value.
						if (use != 1) {
							DianyadianApplication.isTencentMap = false;
						} else {
							DianyadianApplication.isTencentMap = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sits outside the try, so a malformed reply still starts locating.
				firstLocation();
			}

		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				firstLocation();
			}
		}));
	}

	/** setRefreshing() 不回调 onRefresh，首次定位在选定定位方式后由此发起 */
	private void firstLocation() {
		updateLocation();
		mHandler.postDelayed(this, 12000);
	}
	/**
	 * Starts a fix with whichever provider isTencentMap selects.
	 */
	private void updateLocation() {
		if(!DianyadianApplication.isTencentMap){
			 // Earlier registrations are removed first, so repeated calls (each pull-down before a
			 // fix) don't leave the listener registered more than once.
			 stopLocation();
			String locateType = "lbs";
			// Network-based updates with a 2000 ms interval and a 10 m minimum distance. The first
			// fix unregisters them.
			aMapLocManager.requestLocationUpdates(locateType, 2000, 10, locationListener); 
		}else{
			 // POI level asks for nearby points of interest, which onLocationChanged uses for the
			 // title.
			 mLocationManager.requestLocationUpdates( TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_POI), this);
		}
	}

	/**
	 * The null checks let this run before either manager exists and after onDestroy has nulled the
	 * AMap manager.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(locationListener);
		}
		if(mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
	}

	
	/**
	 * 定位变化监听器
	 */
	private class MyLocationListener implements AMapLocationListener {
		
		public void onLocationChanged(Location location) {
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		/**
		 * Stores the fix and writes it to params, then stops updates so only one fix per request
		 * is handled. It then starts an asynchronous reverse lookup whose result arrives in
		 * onRegeocodeSearched.
		 */
		public void onLocationChanged(AMapLocation location) {
			aMapLocation = location;
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			// LatLonPoint takes latitude first, then longitude.
			latLonPoint = new LatLonPoint(latitude,longitude);
	
			System.out.println("longitude=" + longitude + ",latitude=" + latitude);
			
			params.put("longitude", longitude);
			params.put("latitude", latitude);
			stopLocation();
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP); 
			//定位LatLonPoint-> 逆地理编码RegeocodeQuery，radius = 0 -> GeocodeSearch.AMAP
			geocoderSearch.getFromLocationAsyn(query);
		}
	} // end MyLocationListener

	@Override
	protected void onDestroy() {
		// Unregisters the listeners, destroys the AMap manager and removes the pending timeout so
		// run() can't fire on a destroyed screen. Only then are both request queues stopped.
		stopLocation();
		if (aMapLocManager != null) {
			aMapLocManager.destroy();
			this.aMapLocManager = null;
		}

		mHandler.removeCallbacks(this);
		mQueue.stop();
		adapter.getmQueue().stop();

		ImageLoader.getInstance().clearMemoryCache();

		super.onDestroy();
		// The image loader is destroyed only when the user left with Back. Other destructions only
		// clear its memory cache.
		if (exitFlag) {
			ImageLoader.getInstance().destroy();
		}
	}

	@Override
	public void onBackPressed() {
		exitFlag = true;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Stored app-wide so the location callbacks and onNewIntent can retitle it with the place
		// name.
		DianyadianApplication.indexMenuItem = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("onOptionsItemSelected");
		switch (item.getItemId()) {
			// Home toggles the side drawer, and R.id.my opens ChangeLocationActivity.
			case android.R.id.home:
				mDrawer.toggleMenu();
				break;
			case R.id.my:
				Intent mIntent = new Intent(this, ChangeLocationActivity.class);
				super.startActivity(mIntent);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Click positions are one ahead of the adapter's data: position 1 maps to getAll().get(0).
		IndexListViewModel model = adapter.getAll().get(position - 1);
		// An outRange of 1 opens the store. Any other value only shows a toast.
		if (model.getOutRange() == 1) {
			// 在配送范围内
			Intent intent = new Intent(this, MendianActivity.class);
			intent.putExtra("mendianModel", model);
			super.startActivity(intent);
		} else {
			// 超出门店配送范围
			Toast.makeText(this, "你不在该店铺配送范围内", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("onNewIntent");
		System.out.println("onNewIntent,str=");
		// Only intents carrying locationName replace the location; other intents do nothing here.
		if (intent.getStringExtra("locationName") != null) { // 刷新地址数据
			// Stops any running fix and its timeout, so a late provider result or the fallback
			// cannot overwrite this location or trigger another load.
			stopLocation();
			mHandler.removeCallbacks(this);
			String str = intent.getStringExtra("locationName");
			DianyadianApplication.indexMenuItem.setTitle(intent.getStringExtra("locationName") + IDENTIFIER);
			// Missing coordinate extras become 0.0.
			latitude = intent.getDoubleExtra("latitude", 0);
			longitude = intent.getDoubleExtra("longitude", 0);
			//存参数，onRefresh方法中使用
			params.put("latitude", latitude);
			params.put("longitude", longitude);
			params.put("keyword", str);
			// Marks the location as known, so later pull-downs request stores directly.
			locationFinish  = true;
			headerAdapter.setLocationFinish(true);

			// 刷新
			adapter.setRefreshingNetwork(true);
			listView.setRefreshing(); // 不回调 onRefresh，下面直接请求
			// 取消请求队列
			adapter.getmQueue().cancelAll(new RequestQueue.RequestFilter() {
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			adapter.setRefreshingNetwork(true);
			adapter.setFinish(false);
			adapter.setCurrentPage(1);
			adapter.getParams().put("pageIndex", 1);
			adapter.findIndexMendian();
		}
	}

	@Override
	public void run() {
		// Runs 12 s after locating starts. If no fix has arrived, it stops locating, and if
		// nothing has loaded yet, it requests stores with whatever params currently hold.
		if (aMapLocation == null) {
			this.stopLocation();
			if (!locationFinish) {
				adapter.setRefreshingNetwork(true);
				adapter.findIndexMendian();
			}
		}
	}
	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
	}
	/**
	 * 根据返回的位置信息获取地址名称
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Success is rCode 0. The title prefers the first POI and falls back to street plus
		// number, e.g. street "Main" and number "12" give "Main12号" plus the suffix. Either way
		// the name becomes the keyword parameter.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null) {		
				if(result.getRegeocodeAddress().getPois() != null && result.getRegeocodeAddress().getPois().size() > 0){
					if( result.getRegeocodeAddress().getPois().get(0) == null ){
						DianyadianApplication.indexMenuItem.setTitle("定位失败");
					}else{
						//AddressType:POI兴趣点
						DianyadianApplication.indexMenuItem.setTitle( result.getRegeocodeAddress().getPois().get(0) + IDENTIFIER);
						locationName =  result.getRegeocodeAddress().getPois().get(0).toString();
						params.put("keyword", locationName);
						
						//首次进入时加载店铺列表
						if(!locationFinish){
							locationFinish = true;
							headerAdapter.setLocationFinish(true);
							adapter.setRefreshingNetwork(true);
							adapter.setFinish(false);
							adapter.setCurrentPage(1);
							adapter.getParams().put("pageIndex", 1);
							adapter.findIndexMendian();
						}
					}
				}else{
					if(result.getRegeocodeAddress().getStreetNumber() == null){
						DianyadianApplication.indexMenuItem.setTitle("定位失败");
					}else{
						//AddressType:道路门牌信息
						DianyadianApplication.indexMenuItem.setTitle(result.getRegeocodeAddress().getStreetNumber().getStreet() + result.getRegeocodeAddress().getStreetNumber().getNumber() + "号" + IDENTIFIER);
						locationName = result.getRegeocodeAddress().getStreetNumber().getStreet() + result.getRegeocodeAddress().getStreetNumber().getNumber();
						params.put("keyword", locationName);
						//首次进入时加载店铺列表
						if(!locationFinish){
							locationFinish = true;
							headerAdapter.setLocationFinish(true);
							adapter.setRefreshingNetwork(true);
							adapter.setFinish(false);
							adapter.setCurrentPage(1);
							adapter.getParams().put("pageIndex", 1);
							adapter.findIndexMendian();
						}
					}
				}
			}
		} else {
			aMapLocation = null;// no place name: the timeout loads the list for the fix
		}
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		// Only ERROR_OK is handled. Other errors leave aMapLocation untouched, so the timeout
		// fallback still applies.
		if(error==TencentLocation.ERROR_OK){
			// Placeholder that tells run() a fix exists.
			aMapLocation = new AMapLocation("");
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			latLonPoint = new LatLonPoint(latitude,longitude);
			System.out.println("longitude=" + longitude + ",latitude=" + latitude);
			// 把经纬度存到参数中
			params.put("longitude", longitude);
			params.put("latitude", latitude);
			// One fix per request, as on the AMap path. The name is taken from the Tencent result
			// itself, so no reverse lookup runs, and params gets no keyword here.
			stopLocation();
			// 以首个POI或街道门牌作为标题
			if(location.getPoiList()!=null&&location.getPoiList().size()>0){
				TencentPoi tp = location.getPoiList().get(0);
				System.out.println(tp.getAddress()+","+tp.getCatalog()+","+tp.getName());
				DianyadianApplication.indexMenuItem.setTitle(tp.getName()+IDENTIFIER);
			}else{
				DianyadianApplication.indexMenuItem.setTitle(location.getStreet()+location.getStreetNo()+"号"+ IDENTIFIER);
			}
			//首次进入时加载店铺列表
			if(!locationFinish){
				locationFinish = true;
				headerAdapter.setLocationFinish(true);
				adapter.setRefreshingNetwork(true);
				adapter.setFinish(false);
				adapter.setCurrentPage(1);
				adapter.getParams().put("pageIndex", 1);
				adapter.findIndexMendian();
			}
		}

	}

	@Override
	public void onStatusUpdate(String arg0, int arg1, String arg2) {
		
	}

	/**
	 * 统计：页面开始
	 */
	public void onResume() {
		super.onResume();
		// Records page views and session time for analytics, paired with onPause.
		MobclickAgent.onPageStart("首页"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("首页"); 
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop() {
		// Frees in-memory images whenever the screen leaves view.
		ImageLoader.getInstance().clearMemoryCache();
		super.onStop();
	}
}
