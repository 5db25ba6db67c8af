/*
 * Handles WeChat Pay for an order in two roles. When the app opens it with an orderId, it asks the
 * server for payment parameters and hands a PayReq to WeChat. When WeChat returns to it with the
 * result, it shows a success or failure dialog. handleIntent's return value, whether the intent
 * came from WeChat, picks the role in onCreate. onNewIntent and onResume also pass intents along.
 * Confirming the dialog finishes the screens tracked in DianyadianApplication's static fields,
 * clears those references, and opens the order list.
 */
package com.brivevel.dyd.shz.activity.wxapi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.OrderListActivity;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXPayEntryActivity extends ActionBarActivity implements IWXAPIEventHandler {

	private IWXAPI wxApi;
	private ProgressDialog pDialog;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mQueue = Volley.newRequestQueue(this);
		// The same app id is registered here and set on the PayReq below.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		// Started by WeChat with a pay result: show it; started to pay an order: prepare the payment.
		if (!wxApi.handleIntent(super.getIntent(), this))
			preparedWeixin(super.getIntent().getStringExtra("orderId"));
		super.setIntent(new Intent());// handled: onResume finds nothing to hand on again
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After onCreate or onNewIntent the current intent is an empty one, so this call finds
		// nothing to handle.
		wxApi.handleIntent(super.getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		super.setIntent(intent);
		wxApi.handleIntent(super.getIntent(), this);
		super.setIntent(new Intent());// handled: onResume finds nothing to hand on again
	}

	/**
	 * Requests coming from WeChat are ignored. Only responses are acted on.
	 */
	@Override
	public void onReq(BaseReq arg0) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: WeChat pay response
		if (resp.getType() == 5) {
			// errCode 0 is success. Any other code, cancellation included, shows the failure text.
			// The dialog is made non-cancelable below, so the button is the only way on.
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage(resp.errCode == 0 ? "恭喜您，使用微信支付成功!" : "使用微信支付失败").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each tracked screen is finished and its static field nulled, so the field
					// does not keep holding a finished activity.
					if (DianyadianApplication.mendianActivity != null) {// 门店activity
						DianyadianApplication.mendianActivity.finish();
						DianyadianApplication.mendianActivity = null;
					}
					if (DianyadianApplication.mainActivity != null) {// 首页Activity
						DianyadianApplication.mainActivity.finish();
						DianyadianApplication.mainActivity = null;
					}
					if (DianyadianApplication.ordersListActivity != null) {// 订单列表页
						DianyadianApplication.ordersListActivity.finish();
						DianyadianApplication.ordersListActivity = null;
					}
					if (DianyadianApplication.orderConfirmActivity != null) {// 订单确认页
						DianyadianApplication.orderConfirmActivity.finish();
						DianyadianApplication.orderConfirmActivity = null;
					}
					if (DianyadianApplication.ordersDetailActivity != null) {// 订单详情页
						DianyadianApplication.ordersDetailActivity.finish();
						DianyadianApplication.ordersDetailActivity = null;
					}
					// The order list opens fresh after the screens above are closed, then this
					// activity ends.
					Intent intent = new Intent(WXPayEntryActivity.this, OrderListActivity.class);
					startActivity(intent);
					finish();
				}
			}).create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void preparedWeixin(String orderId) {
		// The progress dialog cannot be cancelled. Both listeners dismiss it before doing anything
		// else.
		pDialog = ProgressDialog.show(this, null, "正在提交...", false, false);
		String url = "https://api.shop.example/tenpay/GetAccessDataAndToken";
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String responseText) {
				pDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(responseText);
					// On code 1 the data object's fields are copied into the PayReq. A missing
					// field throws, and the catch shows the network error and finishes.
					if (obj.getInt("code") == 1) {
						JSONObject wxInfo = obj.getJSONObject("data");
						PayReq payReq = new PayReq();
						payReq.appId = "YOUR_WECHAT_APP_ID";
						payReq.partnerId = wxInfo.getString("partnerid");
						payReq.prepayId = wxInfo.getString("prepayid");
						payReq.packageValue = wxInfo.getString("package");
						payReq.nonceStr = wxInfo.getString("noncestr");
						payReq.timeStamp = wxInfo.getString("timestamp");
						payReq.sign = wxInfo.getString("sign");
						// The activity stays open after handing off. WeChat's result comes back
						// through onNewIntent or a fresh onCreate.
						wxApi.sendReq(payReq);
					}
					else {
						// On failure the server's msg is shown and the screen closes without
						// starting payment.
						Toast.makeText(WXPayEntryActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WXPayEntryActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				pDialog.dismiss();
				Toast.makeText(WXPayEntryActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				finish();
			}
		};
		Map<String, Object> wxParams = new HashMap<String, Object>();
		// The order id is the only parameter. It is null when the launching intent carried no
		// orderId extra.
		wxParams.put("tid", orderId);
		mQueue.add(new CustomRequest(Request.Method.POST, url, wxParams, listener, errorListener));
	}

	@Override
	protected void onDestroy() {
		// Stops the queue so pending requests are not processed after the activity is destroyed.
		mQueue.stop();
		super.onDestroy();
	}
}
