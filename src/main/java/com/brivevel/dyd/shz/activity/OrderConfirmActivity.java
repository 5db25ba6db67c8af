/*
 * Builds an order from the cart data passed in the launch intent plus receiver details, region,
 * coupon choice and payment method, then posts it. Picker screens return their choice by starting
 * this activity again, handled in onNewIntent, which updates the shared AddressModel, coupon ids
 * or discount and redraws price and region. submitOrders validates the fields, fills the shared
 * params map and sends one request at a time guarded by isSubmiting. On success it opens WeChat
 * payment or the order list depending on the method, closes any registered shop activity and
 * finishes itself.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.activity.wxapi.WXPayEntryActivity;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.model.AddressModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认订单界面
 */
public class OrderConfirmActivity extends BaseBackActionBarActivity implements View.OnClickListener {

	private EditText confirmName;
	private EditText phoneNum;
	private TextView region;
	private EditText sendAddress;
	private TextView addressList;
	private TextView xjqInfo;
	private TextView totalPrice;
	private RadioButton wxzf;
	private Button submit;

	/**
	 * Goods and delivery amounts come from the launch intent and default to 0 when the extra is
	 * absent.
	 */
	private float ordersPrice;
	private float peisongPrice;
	/**
	 * Comma-free ids string as returned by the coupon picker; sent as-is, empty when no coupon is
	 * chosen.
	 */
	private String xjqIds = "";// 选中的现金券编号
	private double xjqje;// 现金券抵扣金额

	/**
	 * Holds the receiver region and, after picking a saved address, the whole address; starts
	 * empty so the region check in submitOrders fails until one is chosen.
	 */
	private AddressModel model = new AddressModel();// 收货地区
	private RequestQueue mQueue;
	/**
	 * Shop and goods are put here once at creation; receiver and payment keys are overwritten on
	 * every submit.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private boolean isSubmiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.order_confirm);
		// Static reference registered on the application so other screens can reach this instance.
		DianyadianApplication.orderConfirmActivity = this;

		ordersPrice = super.getIntent().getFloatExtra("ordersPrice", 0);
		peisongPrice = super.getIntent().getFloatExtra("peisongPrice", 0);
		params.put("shopid", super.getIntent().getStringExtra("shopid"));
		params.put("goods", super.getIntent().getStringExtra("goods"));

		confirmName = (EditText) super.findViewById(R.id.confirmName);
		phoneNum = (EditText) super.findViewById(R.id.phoneNum);
		region = (TextView) super.findViewById(R.id.region);
		sendAddress = (EditText) super.findViewById(R.id.sendAddress);
		addressList = (TextView) super.findViewById(R.id.addressList);
		xjqInfo = (TextView) super.findViewById(R.id.xjqInfo);
		totalPrice = (TextView) super.findViewById(R.id.totalPrice);
		wxzf = (RadioButton) super.findViewById(R.id.wxzf);
		submit = (Button) super.findViewById(R.id.submit);
		region.setOnClickListener(this);
		addressList.setOnClickListener(this);
		xjqInfo.setOnClickListener(this);
		submit.setOnClickListener(this);

		((TextView) super.findViewById(R.id.ordersPrice)).setText(String.format("商品金额：¥%.2f", ordersPrice));
		((TextView) super.findViewById(R.id.peisongPrice)).setText(String.format("配送费：¥%.2f", peisongPrice));
		// Draws the total before any coupon is chosen, so the discount is 0 and the label reads
		// "not used".
		showPrice(0);

		// Without a logged-in member the login screen is opened, but this screen still finishes
		// setup behind it.
		if (DianyadianApplication.memberModel == null) {
			LoginUtil.gotoLogin2(this);
		} else {
			confirmName.setText(DianyadianApplication.memberModel.getName());
			phoneNum.setText(DianyadianApplication.memberModel.getUserName());
		}
		mQueue = Volley.newRequestQueue(this);
	}

	/**
	 * Total is goods plus delivery minus discount, clamped at 0: 20.00 + 5.00 − 30.00 gives −5,
	 * shown as ¥0.00.
	 */
	private void showPrice(int xjqCount) {
		xjqInfo.setText(xjqCount == 0 ? "现金券：不使用" : String.format("现金券：已选%d张，抵扣¥%.2f", xjqCount, xjqje));
		totalPrice.setText(String.format("合计：¥%.2f", Math.max(0, ordersPrice + peisongPrice - xjqje)));
	}

	private void showRegion() {
		region.setText(model.getProvince() + model.getCity() + model.getRegion());
	}

	/**
	 * Results from the address, region and coupon pickers arrive here as fresh intents; the first
	 * flag found true wins, and an intent with no flag changes nothing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getBooleanExtra("addressListFlag", false)) {// 选择收货地址
			// Replaces the whole model, so a region typed earlier is discarded in favour of the
			// saved address's region.
			model = (AddressModel) intent.getSerializableExtra("addressModel");
			confirmName.setText(model.getName());
			phoneNum.setText(model.getPhone());
			sendAddress.setText(model.getDetailAddress());
			showRegion();
		} else if (intent.getBooleanExtra("regionFlag", false)) {// 选择地区 省,市,区
			// Expects at least three comma-separated parts in province, city, district order;
			// fewer parts cause an index exception.
			String[] array = intent.getStringExtra("regionList").split(",");
			model.setProvince(array[0]);
			model.setCity(array[1]);
			model.setRegion(array[2]);
			showRegion();
		} else if (intent.getBooleanExtra("xjqFlag", false)) {// 选择现金券
			xjqIds = intent.getStringExtra("xjqIds");
			// Discount and count come back together; a missing count shows "not used" even if a
			// discount amount was sent.
			xjqje = intent.getDoubleExtra("xjqje", 0);
			showPrice(intent.getIntExtra("xjqCount", 0));
		}
	}

	@Override
	public void onClick(View v) {
		if (addressList == v) {
			Intent intent = new Intent(this, AddressList2Activity.class);
			intent.putExtra("ordersFlag", true);
			super.startActivity(intent);
		} else if (region == v) {
			Intent intent = new Intent(this, RegionActivity.class);
			intent.putExtra("ordersFlag", true);
			super.startActivity(intent);
		} else if (xjqInfo == v) {
			super.startActivity(new Intent(this, XianjinquanListEditActivity.class));
		} else if (submit == v && !isSubmiting) {
			submitOrders();
		}
	}

	private void submitOrders() {
		if ("".equals(confirmName.getText().toString().trim())) {
			Toast.makeText(this, "收货人姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(phoneNum.getText().toString().trim())) {
			Toast.makeText(this, "收货人联系电话不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the province is checked; city and district are taken as they are.
		if (model.getProvince() == null || "".equals(model.getProvince().trim())) {
			Toast.makeText(this, "收货地区不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(sendAddress.getText().toString().trim())) {
			Toast.makeText(this, "收货详细地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Set only after all checks pass, so a failed validation leaves submit usable.
		isSubmiting = true;
		final ProgressDialog pDialog = ProgressDialog.show(this, null, "正在提交...", false, true);
		params.put("rname", confirmName.getText().toString());
		params.put("rmobile", phoneNum.getText().toString());
		params.put("rstate", model.getProvince());
		params.put("rcity", model.getCity());
		params.put("rdistrict", model.getRegion());
		params.put("raddress", sendAddress.getText().toString());
		params.put("yhqbh", xjqIds);
		// Payment code "2" marks WeChat payment, anything else is "1", cash on delivery; the
		// response handler reads this same key back.
		params.put("fkfs", wxzf.isChecked() ? "2" : "1");

		mQueue.add(new CustomRequest(Request.Method.POST, "https://api.shop-order.example/order/Add",
				AuthUtil.convertAuth(params), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						pDialog.dismiss();
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.getInt("code") == 1) {
								Intent intent;
								if ("2".equals(params.get("fkfs"))) {// 微信支付
									intent = new Intent(OrderConfirmActivity.this, WXPayEntryActivity.class);
									// The WeChat flow needs the server-assigned order id taken
									// from data.tid.
									intent.putExtra("orderId", obj.getJSONObject("data").getString("tid"));
								} else {// 货到付款
									intent = new Intent(OrderConfirmActivity.this, OrderListActivity.class);
									Toast.makeText(OrderConfirmActivity.this, "恭喜您，下单成功。", Toast.LENGTH_LONG).show();
								}
								startActivity(intent);
								// Closes the shop screen the order came from so back navigation
								// does not return to a stale cart.
								if (DianyadianApplication.mendianActivity != null) {
									DianyadianApplication.mendianActivity.finish();
									DianyadianApplication.mendianActivity = null;
								}
								finish();
							} else {
								// The flag is reset only on failure; on success the activity
								// finishes, so it never needs clearing.
								isSubmiting = false;
								Toast.makeText(OrderConfirmActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						isSubmiting = false;
						pDialog.dismiss();
						Toast.makeText(OrderConfirmActivity.this, "网络超时，请稍候再试", Toast.LENGTH_LONG).show();
					}
				}));
	}

	@Override
	protected void onDestroy() {
		// Stops the queue so callbacks are not delivered to a destroyed activity.
		mQueue.stop();
		super.onDestroy();
	}
}
