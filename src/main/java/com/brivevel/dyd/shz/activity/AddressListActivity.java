/*
 * Drawer-hosted address list that adds creating new addresses, deleting by long press and a drawer
 * toggle to the fetch, merge and pick flow. findAddress fills the shared list all from the server
 * and lays a retry view or an empty view over content. onNewIntent folds an address added or
 * edited elsewhere into that list. A tap either hands the address to order confirmation, when
 * ordersFlag is set, or opens it for editing. A delete sends the entry's id, is guarded by flag so
 * only one request is in flight, and removes the row only when the server reports success.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.adapter.AddressListAdapter;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.AddressModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends ActionBarActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private List<AddressModel> all;
	private ListView listView;
	private AddressListAdapter adapter;
	private RequestQueue mQueue;
	private Map<String, Object> params;
	private RelativeLayout content,footerView;
	private View networkFailedView,emptyView;
	private Button reloadButton;
	private MenuDrawer mDrawer;
	private ProgressDialog dialog;
	private boolean flag,ordersFlag,exitFlag;
	
	public AddressListActivity() {
		all = new ArrayList<AddressModel>();
		params = new HashMap<String, Object>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// No setContentView is called here, so the views found below come from the layout handed
		// to the drawer helper.
		mDrawer = new MenuDrawerUtil(this).getInstance(R.layout.address_list, 3);
		
		ordersFlag = super.getIntent().getBooleanExtra("ordersFlag", false);
		
		listView = (ListView) super.findViewById(R.id.listView);
		content = (RelativeLayout) super.findViewById(R.id.content);
		
		footerView = (RelativeLayout) super.getLayoutInflater().inflate(R.layout.index_listview_footer, null);
		networkFailedView = super.getLayoutInflater().inflate(R.layout.network_failed, null);
		reloadButton = (Button) networkFailedView.findViewById(R.id.failedButton);
		reloadButton.setOnClickListener(this);
		
		emptyView = super.getLayoutInflater().inflate(R.layout.empty_view, listView,false);
		((TextView)emptyView.findViewById(R.id.emptyTextView)).setText("暂无相关收货地址");
		
		// The footer is added as not selectable, so taps on it never reach onItemClick, which
		// indexes all with the raw position; the list has no header views to shift that index.
		listView.addFooterView(footerView, null, false);
		
		adapter = new AddressListAdapter(this, all);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
		// Registering the list lets a long press open the menu built in onCreateContextMenu, whose
		// delete item is handled in onContextItemSelected.
		super.registerForContextMenu(listView);
		
		mQueue = Volley.newRequestQueue(this);
		
		findAddress();
	}
	
	private void findAddress(){
		mQueue.add(new CustomRequest(Request.Method.POST, "https://capi.shop.example/user/receiverList",AuthUtil.convertAuth2(null, this), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("address=" + response);
				try {
					JSONObject obj = new JSONObject(response);
					
					// A code of 1 means success; any other code sends the user to log in and
					// leaves the retry view showing behind that screen.
					if (obj.getInt("code") == 1) {
						JSONArray arr = obj.getJSONArray("data");
						// Results are appended to all without clearing it first; only the
						// parse-failure branch empties the list.
						for(int i=0;i<arr.length();i++){
							JSONObject jobj = arr.getJSONObject(i);
							AddressModel model = new AddressModel(jobj.getString("dzxh"),jobj.getString("shrxm"), jobj.getString("shrsj"), jobj.getString("shrdz"));
							model.setProvince(jobj.getString("shrsf"));
							model.setCity(jobj.getString("shrcs"));
							model.setRegion(jobj.getString("shrdq"));
							all.add(model);
						}
						
						if(arr.length() == 0){
							content.addView(emptyView, IBaseNetworkUrls.RLP);
						}
						
						listView.removeFooterView(footerView);
						adapter.notifyDataSetChanged();
					}else{
						//跳转登录
						LoginUtil.gotoLogin2(AddressListActivity.this);
						content.addView(networkFailedView,IBaseNetworkUrls.RLP);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing discards items parsed before the one that failed. For example, if
					// the third of five items lacks a field, getString throws before that item is
					// added, and the first two are dropped again.
					all.clear();
					adapter.notifyDataSetChanged();
					content.addView(networkFailedView, IBaseNetworkUrls.RLP);
				}
			}
		} , new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				content.addView(networkFailedView,IBaseNetworkUrls.RLP);
			}
		}));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("onNewIntent");
		
		// The overlays are removed because an incoming address means the list is neither empty nor
		// in a failed state.
		content.removeView(networkFailedView);
		content.removeView(emptyView);
		
		if(intent.getBooleanExtra("insertFlag", false)){
			all.add(0, (AddressModel)intent.getSerializableExtra("model"));
		}else{
			AddressModel model = (AddressModel)intent.getSerializableExtra("model");
			// An edit overwrites the fields of the entry at the sent position, which defaults to
			// 0, and keeps its id because getAid is not copied.
			AddressModel am = all.get(intent.getIntExtra("position", 0));
			am.setName(model.getName());
			am.setPhone(model.getPhone());
			am.setProvince(model.getProvince());
			am.setCity(model.getCity());
			am.setRegion(model.getRegion());
			am.setDetailAddress(model.getDetailAddress());
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mDrawer.toggleMenu();
			break;
		case R.id.insert:
			// No extras are sent here, unlike the edit path in onItemClick, which passes both the
			// model and its position.
			Intent intent = new Intent(this,AddressOperateActivity.class);
			super.startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.address_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		if(reloadButton == v){
			content.removeView(networkFailedView);
			findAddress();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AddressModel model = all.get(position);
		
		if(ordersFlag){
			Intent intent = new Intent(this,OrderConfirmActivity.class);
			intent.putExtra("addressModel", model);
			intent.putExtra("addressListFlag", true);
			// CLEAR_TOP brings forward an order confirmation screen that is already in the back
			// stack and finishes every activity above it, this list included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			super.startActivity(intent);
		}else{
			Intent intent = new Intent(this,AddressOperateActivity.class);
			intent.putExtra("addressModel", model);
			intent.putExtra("position", position);
			super.startActivity(intent);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.scshdz:
			// flag blocks a second delete while one is pending. The progress dialog can be
			// cancelled, but flag stays true until the response or the error arrives.
			if(!flag){
				flag = true;
				dialog = ProgressDialog.show(this, null, "正在删除...", false, true);
				// The shared params map is reused, so index is overwritten on each delete. For
				// example, deleting the row at position 1 sends all.get(1).getAid().
				params.put("index", all.get(menuInfo.position).getAid());
				mQueue.add(new CustomRequest(Request.Method.POST, "https://capi.shop.example/user/receiverDelete",AuthUtil.convertAuth2(params, this), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							
							if (obj.getInt("code") == 1) {
								// The row is removed by the position captured when the menu was
								// opened, and only after the server confirms the delete.
								all.remove(menuInfo.position);
								Toast.makeText(AddressListActivity.this, "删除收货地址成功。", Toast.LENGTH_SHORT).show();
								adapter.notifyDataSetChanged();
							}else{
								Toast.makeText(AddressListActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally{
							dialog.dismiss();
							flag = false;
						}
					}
				} , new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						flag = false;
						Toast.makeText(AddressListActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}));
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("操作");
		super.getMenuInflater().inflate(R.menu.address_context_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	protected void onDestroy() {
		// The queue always exists here because onCreate builds it before any request is made.
		mQueue.stop();
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
		// exitFlag is set only by onBackPressed, so the ImageLoader singleton is shut down only
		// when the user backs out of this screen.
		if(exitFlag)
			ImageLoader.getInstance().destroy();
	}
	
	@Override
	public void onBackPressed() {
		exitFlag = true;
		super.onBackPressed();
	}
}
