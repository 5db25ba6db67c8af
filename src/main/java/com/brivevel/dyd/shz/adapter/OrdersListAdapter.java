/*
 * Paged adapter for the user's orders that loads the next page when the last row is bound. Each
 * load cancels any request still pending, shows the footer spinner and posts the shared params;
 * the success path appends rows, increments currentPage and writes it back into params as
 * pageIndex, so the next call asks for the following page. A page shorter than LINESIZE sets
 * finish, which stops further auto-loads and shows the footer button. The owning activity can
 * reset paging through the getters and setters, and row review buttons open PingjiaActivity for a
 * result.
 */
package com.brivevel.dyd.shz.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivevel.dyd.shz.activity.PingjiaActivity;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.OrdersListModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.ImageUtil;
import com.brivevel.dyd.shz.util.LoginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单列表，分页加载
 */
public class OrdersListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Held as an Activity because review clicks use startActivityForResult.
	 */
	private Activity context;
	/**
	 * Caller-owned map; this adapter writes pageIndex into it after each page.
	 */
	private Map<String, Object> params;
	private List<OrdersListModel> all = new ArrayList<OrdersListModel>();
	private RelativeLayout footerView;
	private ProgressBar footerProgressbar;
	private Button footerButton;
	/**
	 * Starts at 1; after page 1 succeeds it becomes 2 and pageIndex 2 is sent next.
	 */
	private int currentPage = 1;
	/**
	 * Once true, binding the last row no longer triggers a load; cleared only through setFinish.
	 */
	private boolean finish;
	private RequestQueue mQueue;
	/**
	 * Latest pending request, kept so a new load can cancel it.
	 */
	private Request<String> request;
	private DisplayImageOptions options = ImageUtil.getImageOptions(R.drawable.pic_jz_300);

	public OrdersListAdapter(Activity context, Map<String, Object> params, ListView listView) {
		this.context = context;
		this.params = params;
		mQueue = Volley.newRequestQueue(context);
		footerView = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.index_listview_footer, listView, false);
		footerProgressbar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		footerButton = (Button) footerView.findViewById(R.id.footerButton);
		// Added as a non-selectable footer so taps on it are not item clicks.
		listView.addFooterView(footerView, null, false);
	}

	/**
	 * Returns the live list, so callers that clear it change what the adapter shows.
	 */
	public List<OrdersListModel> getAll() {
		return all;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public RequestQueue getmQueue() {
		return mQueue;
	}

	/**
	 * 查询订单
	 */
	public void findIndexMendian() {
		if (request != null) {
			// Avoids two pages arriving at once when the last row is bound again before the
			// previous load returns.
			request.cancel();
		}
		footerProgressbar.setVisibility(View.VISIBLE);
		footerButton.setVisibility(View.GONE);
		request = mQueue.add(new CustomRequest(Request.Method.POST, "https://api.shop-order.example/order/List",
				AuthUtil.convertAuth(params), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.getInt("code") == 1) {
						JSONArray arr = obj.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jobj = arr.getJSONObject(i);
							OrdersListModel model = new OrdersListModel(jobj.getString("tid"), jobj.getString("shmc"),
									jobj.getString("lxdh"), jobj.getString("sptp"), jobj.getString("spmc"),
									jobj.getDouble("zje"), jobj.getDouble("spsl"), jobj.getString("zt"),
									jobj.getString("cjsj"), (float) jobj.getDouble("yf"));
							model.setFkfs(jobj.getInt("fkfs"));
							model.setXjqCount(jobj.getInt("xjqsl"));
							model.setXjqje(jobj.getDouble("xjqje"));
							model.setQrsh(jobj.getInt("qrsh"));
							all.add(model);
						}
						//返回的数据不够一页
						if (arr.length() < IBaseNetworkUrls.LINESIZE) {
							footerButton.setVisibility(View.VISIBLE);
							footerProgressbar.setVisibility(View.GONE);
							finish = true;
						}
						currentPage++;
						// The next page number is written into params only after success, so a
						// failed page is requested again on retry.
						params.put("pageIndex", currentPage);
						notifyDataSetChanged();
					} else {//跳转登录
						footerProgressbar.setVisibility(View.GONE);
						// Any non-1 code is treated as an expired login.
						LoginUtil.gotoLogin2(context);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				footerProgressbar.setVisibility(View.GONE);
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	@Override
	public int getCount() {
		return all.size();
	}

	@Override
	public Object getItem(int position) {
		return all.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0; item ids are not used to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder cell;
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.orders_list_item, parent, false);
			cell = new ViewHolder();
			cell.img = (ImageView) convertView.findViewById(R.id.img);
			cell.name = (TextView) convertView.findViewById(R.id.name);
			cell.productName = (TextView) convertView.findViewById(R.id.productName);
			cell.totalPrice = (TextView) convertView.findViewById(R.id.totalPrice);
			cell.ordersState = (TextView) convertView.findViewById(R.id.ordersState);
			cell.ordersTime = (TextView) convertView.findViewById(R.id.ordersTime);
			cell.pingjia = (Button) convertView.findViewById(R.id.pingjia);
			// The listener is attached once per recycled view; the position is read from the tag
			// set on each bind.
			cell.pingjia.setOnClickListener(this);
			convertView.setTag(cell);
		} else {
			cell = (ViewHolder) convertView.getTag();
		}
		OrdersListModel model = all.get(position);
		ImageLoader.getInstance().displayImage(model.getProductIcon(), cell.img, options);
		cell.name.setText(model.getMendianName());
		cell.productName.setText(model.getProductName());
		// Quantity is a double printed with no decimals: 2.0 and 35.5 show 共2件 ¥35.50.
		cell.totalPrice.setText(String.format("共%.0f件 ¥%.2f", model.getQuantity(), model.getTotalPrice()));
		cell.ordersState.setText(stateName(model.getOrdersState()));
		cell.ordersTime.setText(model.getOrdersTime());
		//已送货未评价的订单可评价
		cell.pingjia.setVisibility(model.getQrsh() == 1 && !"TRADE_FINISHED".equals(model.getOrdersState()) ? View.VISIBLE : View.GONE);
		cell.pingjia.setTag(position);
		// Binding the last row starts the next page, so scrolling to the end drives paging.
		if (!finish && position == all.size() - 1) {//滚动到底部
			findIndexMendian();
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		Intent intent = new Intent(context, PingjiaActivity.class);
		intent.putExtra("tid", all.get(position).getOrdersId());
		intent.putExtra("position", position);
		// Request code 0 and the row position let the activity update that row when the review
		// screen returns.
		context.startActivityForResult(intent, 0);
	}

	/**
	 * 订单状态的中文名称
	 */
	public static String stateName(String zt) {
		// Maps state codes to display names; unknown codes are returned unchanged, and a null code
		// throws because a string switch dereferences it.
		switch (zt) {
		case "WAIT_SELLER_ACCEPT":
			return "等待商家接单";
		case "WAIT_SELLER_SEND_GOODS":
			return "等待商家送货";
		case "WAIT_BUYER_PAY":
			return "等待付款";
		case "WAIT_BUYER_CONFIRM_GOODS":
			return "商家已送货";
		case "TRADE_BUYER_SIGNED":
			return "已签收";
		case "TRADE_FINISHED":
			return "交易完成";
		case "TRADE_BUYER_CONFIRM":
			return "已确认收货";
		default:
			return zt;
		}
	}

	/**
	 * Caches row views in the convertView tag to skip repeated lookups.
	 */
	private static class ViewHolder {
		private ImageView img;
		private TextView name;
		private TextView productName;
		private TextView totalPrice;
		private TextView ordersState;
		private TextView ordersTime;
		private Button pingjia;
	}
}
