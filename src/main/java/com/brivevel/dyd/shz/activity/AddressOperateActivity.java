/*
 * Lets the user add a new delivery address or edit an existing one, then posts it to the server
 * and returns to AddressListActivity. If an AddressModel arrives in the intent, the form is
 * prefilled and the edit endpoint is used. Otherwise a fresh model is filled by a single location
 * fix from either the Tencent or the AMap SDK, chosen by DianyadianApplication.isTencentMap, and a
 * 12-second timer stops locating if no fix has come. The model, the params map and the isSubmiting
 * flag are shared by the click handler, the location callbacks and onNewIntent, where region picks
 * arrive.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.model.AddressModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 地址操作界面
 *
 */
public class AddressOperateActivity extends BaseBackActionBarActivity
        implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, Runnable, TencentLocationListener {
    private RelativeLayout place;
    private Button submit;
    private EditText confirmName;
    private EditText phoneNum_confirm;

    private TextView region;
    private EditText sendAddress;

    /**
     * Volley queue that carries the submit request; onDestroy stops it so no response lands after
     * the screen is gone.
     */
    private RequestQueue mQueue;
    /*请求参数*/
    private Map<String, Object> params = new HashMap<>();

    /**
     * Server path appended to the base URL; set once in onCreate to the edit or the add endpoint.
     */
    private String method;

    private AddressModel model;  //传入的地址详细信息

    /**
     * Blocks a second submit while one is in flight; every failure path clears it, but success
     * leaves it set because the screen navigates away.
     */
    private boolean isSubmiting;

    private InputMethodManager imm;
    /**
     * List index of the address being edited, passed back so the list can replace that entry; it
     * defaults to 0 when absent.
     */
    private int position;

    // 地理搜索工具类
    private GeocodeSearch geocoderSearch;
    /**
     * Left at the double default of 0.0 until a fix arrives, so the edit path and a failed
     * location both send 0.0 coordinates.
     */
    private double longitude;
    private double latitude;
    //定位信息类
    private AMapLocation aMapLocation;
    private LatLonPoint latLonPoint;
    //amap
    private LocationManagerProxy aMapLocManager = null;
    /**
     * A single listener instance, so that stopLocation can unregister the same object that was
     * registered.
     */
    private MyLocationListener locationListener = new MyLocationListener();
    //tencent
    private TencentLocationManager mLocationManager;
    /**
     * Runs this activity's run() as a location timeout on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.address_operate);

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.model = (AddressModel)super.getIntent().getSerializableExtra("addressModel");
        this.position = super.getIntent().getIntExtra("position",0);

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        confirmName = (EditText) super.findViewById(R.id.confirmName);
        phoneNum_confirm = (EditText) super.findViewById(R.id.phoneNum);
        place = (RelativeLayout) super.findViewById(R.id.place);
        sendAddress = (EditText) super.findViewById(R.id.sendAddress);
        submit = (Button) super.findViewById(R.id.submit);

        region = (TextView) super.findViewById(R.id.region);
        place.setOnClickListener(this);
        submit.setOnClickListener(this);

        this.mQueue = Volley.newRequestQueue(this);
        // Seeds the coordinates now so the request always carries them; the location callbacks
        // overwrite them once a fix arrives.
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        if (this.model != null) { //修改地址
            super.getSupportActionBar().setTitle("修改地址");
            this.confirmName.setText(model.getName());
            this.phoneNum_confirm.setText(model.getPhone());
            this.region.setText(model.getProvince() + model.getCity() + model.getRegion());
            this.sendAddress.setText(model.getDetailAddress());

            // Edit mode keeps the passed model, so its aid is sent as index and later decides the
            // edit branch in the response.
            method = "/user/ReceiverEdit";
        }else{                 //新增地址
            super.getSupportActionBar().setTitle("添加地址");
            this.confirmName.setText(DianyadianApplication.memberModel.getName());
            this.phoneNum_confirm.setText(DianyadianApplication.memberModel.getUserName());

            method = "/user/receiverAdd";
            // Add mode starts from an empty model that the location callbacks or the region picker
            // fill before submit.
            this.model = new AddressModel();
            //定位
            geocoderSearch = new GeocodeSearch(this);
            geocoderSearch.setOnGeocodeSearchListener(this);
            //TENCENT
            mLocationManager = TencentLocationManager.getInstance(this);
            //AMAP
            aMapLocManager = LocationManagerProxy.getInstance(this);

            //区分定位手机
            if (DianyadianApplication.isTencentMap) {
                //TENCENT
                mLocationManager.requestLocationUpdates(TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_POI), this);
            } else {
                //AMAP
                String locateType = "lbs";
                aMapLocManager.requestLocationUpdates(locateType, 2000, 10, locationListener);
            }
            // After 12 seconds run() checks whether any fix arrived and stops both location
            // managers if not.
            handler.postDelayed(this, 12000);
        }
    }

    @Override
    public void onClick(View v) {
        if(submit == v){
            if(this.isSubmiting == true){
                return;
            }
            if(confirmName.getText().toString()==null || "".equals(confirmName.getText().toString().trim())){
                Toast.makeText(this, "收货人姓名不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if(phoneNum_confirm.getText().toString()==null || "".equals(phoneNum_confirm.getText().toString().trim())){
                Toast.makeText(this, "收货人联系电话不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Region is checked on the model rather than on the TextView, because only a location
            // result, the region picker or an edited model put province, city and district there.
            if(model.getProvince()==null || "".equals(model.getProvince().trim())){
                Toast.makeText(this, "收货地区不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if(sendAddress.getText().toString()==null || "".equals(sendAddress.getText().toString().trim())){
                Toast.makeText(this, "收货详细地址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // Both the focus and its window token are checked because hideSoftInputFromWindow
            // needs a token and nothing may have focus.
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() !=null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏输入法
            }

            this.isSubmiting = true;

            // Not indeterminate but cancelable, so the user can close the dialog; the request
            // still runs and its callbacks dismiss it again.
            final ProgressDialog pDialog = ProgressDialog.show(this, null,"正在提交...", false, true);

            params.put("rname", this.confirmName.getText().toString());
            params.put("rmobile", this.phoneNum_confirm.getText().toString());
            params.put("rstate",model.getProvince());
            params.put("rcity",model.getCity());
            params.put("rdistrict",model.getRegion());
            params.put("raddress",sendAddress.getText().toString());
            // For a new address this sends the model's aid as it stands; in edit mode it
            // identifies the record to change.
            params.put("index",model.getAid());

            /**添加地址操作上传地址信息*/
            mQueue.add(new CustomRequest(Request.Method.POST,
                    "https://capi.example"+method,
                    AuthUtil.convertAuth(params),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            pDialog.dismiss();
                            try {
                                JSONObject obj = new JSONObject(result);
                                // Only code 1 counts as saved; any other code shows the server's
                                // msg and re-enables submit.
                                if (obj.getInt("code") == 1) {

                                    Intent intent = new Intent(AddressOperateActivity.this,AddressListActivity.class);
                                    // CLEAR_TOP brings back the existing list screen and drops
                                    // this one, passing the model so the list can update without
                                    // reloading.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    /**传递参数*/
                                    model.setName(confirmName.getText().toString());
                                    model.setPhone(phoneNum_confirm.getText().toString());
                                    model.setDetailAddress(sendAddress.getText().toString());
                                    // A null aid marks an insert, so the id returned in data
                                    // becomes the model's aid; otherwise the list position is sent
                                    // so the existing row is replaced.
                                    if(model.getAid() == null){  //新增地址
                                        intent.putExtra("insertFlag",true);
                                        model.setAid(obj.getString("data"));
                                        intent.putExtra("model",model);
                                    }else{ //修改地址
                                        intent.putExtra("insertFlag",false);
                                        intent.putExtra("model",model);
                                        intent.putExtra("position",position);
                                    }
                                    startActivity(intent);
                                    Toast.makeText(AddressOperateActivity.this, "保存收货地址成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    isSubmiting = false;
                                    Toast.makeText(AddressOperateActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A malformed or unexpected response lands here and only
                                // re-enables submit; the dialog was already dismissed at the top
                                // of onResponse.
                                isSubmiting = false;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            isSubmiting = false;
                            pDialog.dismiss();
                            Toast.makeText(AddressOperateActivity.this, "网络超时，请稍候再试", Toast.LENGTH_LONG).show();
                        }
                    }));
        }else if(place == v){
            // The chosen region comes back through onNewIntent, not through an activity result.
            Intent intent = new Intent(this,RegionActivity.class);
            super.startActivity(intent);
        }
    }

    /**
     * Each branch is guarded by a null check, so this can run from a fix, the timeout and
     * onDestroy in any order. After the first call the AMap manager is destroyed and nulled, so
     * repeat calls skip it.
     */
    private void stopLocation() {
        // 停止定位
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(locationListener);
            aMapLocManager.destroy();
        }
        aMapLocManager = null;
        if (mLocationManager != null)
            mLocationManager.removeUpdates(AddressOperateActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Stopping location and removing the pending timeout first keeps callbacks from touching
        // views after destruction.
        stopLocation();
        handler.removeCallbacks(this);
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Fields are filled only when rCode is 0 and an address is present; any other result
        // leaves the form as it was.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null) {
                //获取省 市 区
                model.setProvince(result.getRegeocodeAddress().getProvince());
                model.setCity(result.getRegeocodeAddress().getCity());
                model.setRegion(result.getRegeocodeAddress().getDistrict());
                //获取地区详细地址
                if (result.getRegeocodeAddress().getPois().isEmpty()) {
                    // Without POIs the detail is township plus street plus number; with POIs the
                    // township is joined with the first POI's string form.
                    model.setDetailAddress(result.getRegeocodeAddress().getTownship()+result.getRegeocodeAddress().getStreetNumber().getStreet()+result.getRegeocodeAddress().getStreetNumber().getNumber());
                }else{
                    model.setDetailAddress(result.getRegeocodeAddress().getTownship()+result.getRegeocodeAddress().getPois().get(0));
                }
                //设置地址(省 市 区) 信息
                region.setText(model.getProvince() + model.getCity() + model.getRegion());
                //设置详细地址信息
                sendAddress.setText(model.getDetailAddress());
            }
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("onNewIntent");
        // Expects a comma-separated province,city,district, for example "A,B,C" gives province A,
        // city B, district C. A missing extra or fewer than three parts throws here.
        String regionList = intent.getStringExtra("regionList"); //省/市/区
        System.out.println("regionList="+regionList);
        String[] array = regionList.split(",");
        model.setProvince(array[0]);
        model.setCity(array[1]);
        model.setRegion(array[2]);
        region.setText(model.getProvince()+model.getCity()+model.getRegion());
    }

    @Override
    public void run() {
        // aMapLocation is set by either SDK's callback, so a null here means no fix within the
        // timeout.
        if (aMapLocation == null)
            stopLocation();
    }

    /**
     * 高德地图定位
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
            // Marks that a fix arrived, so the timeout in run() does nothing.
            aMapLocation = amapLocation;

            longitude = amapLocation.getLongitude();
            latitude = amapLocation.getLatitude();
            latLonPoint = new LatLonPoint(latitude, longitude);
            // Locating stops after the first fix; only one position is ever used.
            stopLocation();
            params.put("longitude", longitude);
            params.put("latitude", latitude);
            // The reverse geocode fills region and detail address asynchronously in
            // onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
        }
    }

    //tencent
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
        if (i == TencentLocation.ERROR_OK) {
            // The Tencent path never gets an AMapLocation, so a non-null object is stored only so
            // run() sees a fix and skips its timeout stop.
            aMapLocation = new AMapLocation("");
            longitude = tencentLocation.getLongitude();
            latitude = tencentLocation.getLatitude();
            latLonPoint = new LatLonPoint(latitude, longitude);
            stopLocation();
            params.put("longitude", longitude);
            params.put("latitude", latitude);

            // The Tencent fix already carries administrative names, so no reverse geocode is made
            // on this path.
            model.setProvince(tencentLocation.getProvince());
            model.setCity(tencentLocation.getCity());
            model.setRegion(tencentLocation.getDistrict());
            //获取地区详细地址
            if (tencentLocation.getPoiList() != null && tencentLocation.getPoiList().size() > 0) {
                TencentPoi tencentPoi = tencentLocation.getPoiList().get(0);
                System.out.println(tencentPoi.getAddress()+","+tencentPoi.getCatalog()+","+tencentPoi.getName());
                model.setDetailAddress(tencentPoi.getName());
            } else {
                // Without POIs the detail is street plus street number; with POIs only the first
                // POI's name is used.
                model.setDetailAddress(tencentLocation.getStreet()+tencentLocation.getStreetNo());
            }
            //设置地址(省 市 区) 信息
            region.setText(model.getProvince() + model.getCity() + model.getRegion());
            //设置详细地址信息
            sendAddress.setText(model.getDetailAddress());
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {
    }
}
