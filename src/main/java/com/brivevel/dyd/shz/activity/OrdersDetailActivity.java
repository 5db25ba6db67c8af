/*
 * Loads one order by its tid and fills a fixed layout plus one inflated row per goods item. The
 * request uses the signed params built from the tid; a non-1 code sends the user to login and
 * shows the shared network-failed view, as does a transport error. The reload button removes that
 * view and repeats the same request, and the pay button reopens WeChat payment for the same tid.
 * The pay button is visible only for unpaid WeChat orders.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.activity.wxapi.WXPayEntryActivity;
import com.brivevel.dyd.shz.adapter.OrdersListAdapter;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情界面
 */
public class OrdersDetailActivity extends BaseBackActionBarActivity implements View.OnClickListener {

	private RelativeLayout content;
	private ProgressBar progressBar;
	private LinearLayout goodsLayout;
	private Button pay;
	private View networkFailedView;
	private Button reloadButton;
	private RequestQueue mQueue;
	private Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Order id from the launch intent; used both as the request key and as the payment target.
	 */
	private String tid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.orders_detail);
		// Static reference registered on the application so other screens can reach this instance.
		DianyadianApplication.ordersDetailActivity = this;

		tid = super.getIntent().getStringExtra("tid");
		content = (RelativeLayout) super.findViewById(R.id.content);
		progressBar = (ProgressBar) super.findViewById(R.id.progressBar);
		goodsLayout = (LinearLayout) super.findViewById(R.id.goodsLayout);
		pay = (Button) super.findViewById(R.id.pay);
		pay.setOnClickListener(this);
		// Inflated once and added to or removed from content as needed; the same instance is
		// reused on every failure.
		networkFailedView = super.getLayoutInflater().inflate(R.layout.network_failed, null);
		reloadButton = (Button) networkFailedView.findViewById(R.id.failedButton);
		reloadButton.setOnClickListener(this);

		mQueue = Volley.newRequestQueue(this);
		params.put("tid", tid);
		findOrders();
	}

	private void findOrders() {
		mQueue.add(new CustomRequest(Request.Method.POST, "https://api.shop-order.example/order/Get",
				AuthUtil.convertAuth2(params, this), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							// A non-1 code both opens login and shows the failed view, so
							// returning here offers a reload.
							if (obj.getInt("code") != 1) {
								LoginUtil.gotoLogin2(OrdersDetailActivity.this);
								content.addView(networkFailedView, IBaseNetworkUrls.RLP);
								return;
							}
							JSONObject jobj = obj.getJSONObject("data");
							setText(R.id.shopName, jobj.getString("shmc"));
							setText(R.id.ordersId, "订单号：" + jobj.getString("tid"));
							setText(R.id.ordersState, "订单状态：" + OrdersListAdapter.stateName(jobj.getString("zt")));
							setText(R.id.ordersTime, "下单时间：" + jobj.getString("cjsj"));
							// Clears rows from an earlier load so a reload does not duplicate the
							// goods list.
							goodsLayout.removeAllViews();
							JSONArray arr = jobj.getJSONArray("goods");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject goods = arr.getJSONObject(i);
								View item = getLayoutInflater().inflate(R.layout.orders_detail_item, goodsLayout, false);
								((TextView) item.findViewById(R.id.spmc)).setText(goods.getString("spmc"));
								((TextView) item.findViewById(R.id.spje)).setText(String.format("x%d%s  ¥%.2f",
										goods.getInt("spsl"), goods.getString("jldw"), goods.getInt("spsl") * goods.getDouble("lsj")));
								goodsLayout.addView(item);
							}
							setText(R.id.ordersPrice, String.format("商品金额：¥%.2f", jobj.getDouble("spze")));
							setText(R.id.peisongPrice, String.format("配送费：¥%.2f", jobj.getDouble("yf")));
							setText(R.id.xjqInfo, String.format("现金券：%d张，抵扣¥%.2f", jobj.getInt("xjqsl"), jobj.getDouble("xjqje")));
							setText(R.id.totalPrice, String.format("合计：¥%.2f", jobj.getDouble("zje")));
							setText(R.id.fkfs, "支付方式：" + (jobj.getInt("fkfs") == 2 ? "微信支付" : "货到付款"));
							setText(R.id.receiver, "收货人：" + jobj.getString("shrxm") + "  " + jobj.getString("shrsj"));
							setText(R.id.receiverAddress, "收货地址：" + jobj.getString("shrsf") + jobj.getString("shrcs")
									+ jobj.getString("shrdq") + jobj.getString("shrdz"));
							// 未付款的微信支付订单可继续支付
							pay.setVisibility(jobj.getInt("fkfs") == 2 && "WAIT_BUYER_PAY".equals(jobj.getString("zt")) ? View.VISIBLE : View.GONE);
							// Hides the loading spinner only after every field is filled; a parse
							// exception leaves it showing.
							content.removeView(progressBar);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						content.addView(networkFailedView, IBaseNetworkUrls.RLP);
					}
				}));
	}

	/**
	 * Looks up the view on every call and assumes the id is a TextView in this layout.
	 */
	private void setText(int id, String text) {
		((TextView) super.findViewById(id)).setText(text);
	}

	@Override
	public void onClick(View v) {
		if (reloadButton == v) {
			// The failed view must be detached before a later failure adds it again, since a view
			// cannot have two parents.
			content.removeView(networkFailedView);
			findOrders();
		} else if (pay == v) {
			Intent intent = new Intent(this, WXPayEntryActivity.class);
			// Pays with the tid from the launch intent, not one re-read from the response.
			intent.putExtra("orderId", tid);
			super.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		// Stops the queue so pending callbacks are not delivered to a destroyed activity.
		super.onDestroy();
	}
}
