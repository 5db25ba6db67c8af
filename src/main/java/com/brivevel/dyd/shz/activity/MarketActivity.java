/*
 * Shows one store's details, looked up by the shopid extra: phone, address, delivery fee, opening
 * hours and a picture. findInit posts the id, and on code 1 it removes the loading layout and
 * fills the views. Any other code, a parse error or a network error attaches the network-failed
 * view instead, and its reload button detaches that view and calls findInit again. The picture
 * comes from a shared image cache or is fetched through the same Volley queue, which onDestroy
 * stops.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.ImageCacheUtil;
import com.brivevel.dyd.shz.util.ImageUtil;
import com.brivevel.dyd.shz.util.RecyclingBitmapDrawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MarketActivity extends BaseBackActionBarActivity implements View.OnClickListener{
	/**
	 * content hosts the status overlays loadLayout and networkFailedView on top of the details.
	 */
	private RelativeLayout content, loadLayout;
	private RelativeLayout shopAdd, phoneNum;
	private ImageView marketImg;
	private View networkFailedView;
	private Button reloadButton;
	private String shopid, phone;
	private RequestQueue mQueue;
	/**
	 * Holds only shopid and is sent with every findInit call.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private RelativeLayout psxx, yysj;
	private TextView psxxTextView, yysjTextView, shopAddress, phoneTextView;
	private ImageUtil imageUtil = new ImageUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.market);
		shopid = super.getIntent().getStringExtra("shopid");
		super.getSupportActionBar().setTitle(super.getIntent().getStringExtra("name"));
		marketImg = (ImageView) super.findViewById(R.id.marketImg);
		shopAdd = (RelativeLayout) super.findViewById(R.id.shopAdd);
		phoneNum = (RelativeLayout) super.findViewById(R.id.phoneNum);
		shopAddress = (TextView) super.findViewById(R.id.shopAddress);
		phoneTextView = (TextView) super.findViewById(R.id.phoneTextView);
		psxx = (RelativeLayout) super.findViewById(R.id.psxx);
		psxxTextView = (TextView) super.findViewById(R.id.psxxTextView);
		yysj = (RelativeLayout) super.findViewById(R.id.yysj);
		yysjTextView = (TextView) super.findViewById(R.id.yysjTextView);

		// Inflated once and reused: it is attached to content on failure and detached before a
		// retry.
		networkFailedView = super.getLayoutInflater().inflate(R.layout.network_failed, null);
		reloadButton = (Button) networkFailedView.findViewById(R.id.failedButton);
		reloadButton.setOnClickListener(this);
		content = (RelativeLayout) super.findViewById(R.id.content);
		loadLayout = (RelativeLayout) super.findViewById(R.id.loadLayout);

		psxx.setOnClickListener(this);
		yysj.setOnClickListener(this);
		shopAdd.setOnClickListener(this);
		phoneNum.setOnClickListener(this);
		mQueue = Volley.newRequestQueue(this);
		params.put("shopid", shopid);
		this.findInit();
	}

	private void findInit() {
		mQueue.add(new CustomRequest(Request.Method.POST, "https://capi.shopapi.example/shop/get", AuthUtil
				.convertAuth(params), new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					int code = obj.getInt("code");
					if (code == 1) {
						MarketActivity.this.content.removeView(MarketActivity.this.loadLayout);
						JSONObject jobj = obj.getJSONObject("data");
						phone = jobj.getString("lxsj");
						phoneTextView.setText(phone);
						shopAddress.setText(jobj.getString("shdz"));
						// Both amounts get two decimals: yf 5 and meby 30 give "配送费:¥5.00
						// 满¥30.00免费配送".
						psxxTextView.setText(String.format("配送费:¥%.2f  满¥%.2f免费配送", jobj.getDouble("yf"), jobj.getDouble("meby")));
						yysjTextView.setText(jobj.getString("yykssj") + " ~ " + jobj.getString("yyjssj"));
						String url = jobj.getString("mmtp");
						// A cached drawable is shown at once. Otherwise a placeholder shows while
						// updateImage fetches the picture.
						if (ImageCacheUtil.INSTANCE.getCache(url) == null) {
							MarketActivity.this.marketImg.setImageResource(R.drawable.index_jz);
							MarketActivity.this.updateImage(url);
						} else {
							MarketActivity.this.marketImg.setImageDrawable(ImageCacheUtil.INSTANCE.getCache(url));
						}
					} else {
						MarketActivity.this.content.addView(MarketActivity.this.networkFailedView, IBaseNetworkUrls.RLP);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MarketActivity.this.content.addView(MarketActivity.this.networkFailedView, IBaseNetworkUrls.RLP);
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				MarketActivity.this.content.addView(MarketActivity.this.networkFailedView, IBaseNetworkUrls.RLP);
			}
		}));
	}

	public void onClick(View v) {
		// The phone row asks for confirmation, then dials the shop number with ACTION_CALL.
		if (this.phoneNum == v) {
			Dialog dialog = new AlertDialog.Builder(MarketActivity.this).setTitle("提示").setMessage(
					"确定要拨电话给 “" + this.phone + "” 吗？").setNegativeButton("取消", null).setPositiveButton("拨打",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
							MarketActivity.this.startActivity(intent);
						}
					}).create();
			dialog.show();
		} else if (this.shopAdd == v) {

		} else if (this.reloadButton == v) {
			// Detaching first lets a later failure attach the view again, since a view can have
			// only one parent.
			MarketActivity.this.content.removeView(MarketActivity.this.networkFailedView);
			MarketActivity.this.findInit();
		}
	}

	/**
	 * 更新店铺图片
	 * 
	 * @param url
	 */
	private void updateImage(final String url) {
		// A width and height of 0 tell Volley not to scale the bitmap, and ARGB_8888 decodes it at
		// full color depth.
		this.mQueue.add(new ImageRequest("" + url, new Response.Listener<Bitmap>() {
			public void onResponse(Bitmap bitmap) {
				if (bitmap != null) {
					// Rechecked because the cache may have gained this URL while the request ran.
					// In that case the drawable already stored stays in place and this bitmap is
					// not shown.
					if (ImageCacheUtil.INSTANCE.getCache(url) == null) {
						RecyclingBitmapDrawable rbd = new RecyclingBitmapDrawable(MarketActivity.this.getResources(),
								bitmap);
						ImageCacheUtil.INSTANCE.putCache(url, rbd);
						MarketActivity.this.marketImg.setImageDrawable(rbd);
						MarketActivity.this.imageUtil.animFlip(MarketActivity.this.marketImg);
					}
				}
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, null));
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatchers when the screen is destroyed.
		mQueue.stop();
		super.onDestroy();
	}
}
