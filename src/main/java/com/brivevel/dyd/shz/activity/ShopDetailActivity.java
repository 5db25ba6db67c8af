/*
 * Shows one shop's details. onCreate wires the views, puts the shop id from the intent into params
 * and calls findInit, which posts a lookup request. On success the loading layout is removed and
 * the name, phone, address, hours, notice, minimum price, open state, overall rating, the latest
 * review and the header image are filled in. A non-1 code, a parse error or a network error
 * instead adds networkFailedView into content, and its reload button removes that view and calls
 * findInit again. The phone icon asks for confirmation before dialing, and the review area opens
 * PinjiaListActivity for the same shop.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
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

/**
 * 
 * <p>
 * Title: ShopDetailActivity.java
 * </p>
 * 
 * <p>
 * Description: 店铺详情界面
 * </p>
 */
public class ShopDetailActivity extends BaseBackActionBarActivity implements
		OnClickListener {

	private ImageView img;// 商家头图
	private TextView shop_name;// 商家名称
	private TextView shop_phone;// 商家电话
	private TextView shop_address;// 商家地址
	private TextView shop_info;// 商家公告
	private TextView send_price;// 起送价格
	private TextView shop_time;// 营业时间
	private TextView shop_score;// 商家评分
	private TextView evaluation_num;// 评价数份
	private TextView evaluation_name;// 用户名称
	private TextView evaluation_time;// 评价时间
	private TextView evaluation_content;// 评价内容
	private RatingBar ratingBar;// 整体的评价等级
	private RatingBar evaluation_ratingBar;// 最新一条评价
	private RelativeLayout user_evaluation_more;// 查看全部功能布局
	private Button or_no_business;// 是否营业
	private RequestQueue mQueue;
	/**
	 * Holds only "shopid", set once in onCreate and reused for every retry.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private String shopid;// 店铺id
	/**
	 * Used only by updateImage, for its flip animation.
	 */
	private ImageUtil imageUtil = new ImageUtil();
	/**
	 * Display options for ImageLoader, built with index_jz2 as the placeholder drawable.
	 */
	private DisplayImageOptions options = ImageUtil
			.getImageOptions(R.drawable.index_jz2);
	private RelativeLayout content;// 内容布局
	private RelativeLayout loadLayout;// 加载进度条
	private LinearLayout pinjiaLayout;// 查看全部评价
	private ImageView phone__img_btn;// 拨打电话
	/**
	 * Set only after a successful load; the dial dialog and the tel: URI read it.
	 */
	private String phone;// 商家电话
	/**
	 * Inflated once and reused: it is added to content on failure and removed before each retry.
	 */
	private View networkFailedView;// 解析失败时显示的布局
	private Button reloadButton;// 再试一次

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_shop_info);
		shopid = super.getIntent().getStringExtra("shopid");
		// The title comes from the "name" extra, so it shows before any data arrives.
		super.getSupportActionBar().setTitle(
				super.getIntent().getStringExtra("name"));
		img = (ImageView) this.findViewById(R.id.img);
		shop_name = (TextView) this.findViewById(R.id.shop_name);
		shop_phone = (TextView) this.findViewById(R.id.shop_phone);
		phone__img_btn = (ImageView) this.findViewById(R.id.phone__img_btn);
		shop_address = (TextView) this.findViewById(R.id.shop_address);
		shop_info = (TextView) this.findViewById(R.id.shop_info);
		send_price = (TextView) this.findViewById(R.id.send_price);
		shop_time = (TextView) this.findViewById(R.id.shop_time);
		evaluation_num = (TextView) this.findViewById(R.id.evaluation_num);
		or_no_business = (Button) this.findViewById(R.id.or_no_business);
		evaluation_name = (TextView) this.findViewById(R.id.evaluation_name);
		evaluation_time = (TextView) this.findViewById(R.id.evaluation_time);
		evaluation_content = (TextView) this
				.findViewById(R.id.evaluation_content);
		shop_score = (TextView) this.findViewById(R.id.shop_score);
		ratingBar = (RatingBar) this.findViewById(R.id.ratingBar);
		evaluation_ratingBar = (RatingBar) this
				.findViewById(R.id.evaluation_ratingBar);
		user_evaluation_more = (RelativeLayout) this
				.findViewById(R.id.user_evaluation_more);
		pinjiaLayout = (LinearLayout) super.findViewById(R.id.pinjiaLayout);
		// Inflated with no parent; its layout params come from IBaseNetworkUrls.RLP when it is
		// added to content.
		networkFailedView = super.getLayoutInflater().inflate(
				R.layout.network_failed, null);
		reloadButton = (Button) this.networkFailedView
				.findViewById(R.id.failedButton);
		reloadButton.setOnClickListener(this);
		content = (RelativeLayout) super.findViewById(R.id.content);
		loadLayout = (RelativeLayout) super.findViewById(R.id.loadLayout);
		phone__img_btn.setOnClickListener(this);
		pinjiaLayout.setOnClickListener(this);
		mQueue = Volley.newRequestQueue(this);
		// Must come before findInit, because the request body is built from params when the
		// request is created.
		params.put("shopid", shopid);
		findInit();
	}

	/**
	 * 
	 * <p>
	 * Title: findInit
	 * </p>
	 * 
	 * <p>
	 * Description: 初始化
	 * </p>
	 */
	private void findInit() {
		// 获取商家详情
		mQueue.add(new CustomRequest(Method.POST,
				"https://api.shop-app.example/shop/get", AuthUtil
						.convertAuth(params), new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.getInt("code") == 1) {
								// loadLayout is removed only on success. After a failure it stays
								// in content beside the failure view, so a later successful retry
								// still removes it here.
								content.removeView(loadLayout);
								JSONObject jobj = obj
										.getJSONObject("data");
								// Kept in a field as well as shown, for the dial flow in onClick.
								phone = jobj.getString("lxsj");
								shop_phone.setText(phone);
								shop_name.setText(jobj.getString("shmc"));
								shop_address.setText(jobj.getString("shdz"));
								shop_time
										.setText(jobj.getString("yykssj")
												+ " ~ "
												+ jobj.getString("yyjssj"));
								shop_info.setText(jobj.getString("sjgg"));
								// Formats the minimum order amount to two decimals with a yuan
								// sign, for example 20 becomes "¥20.00".
								send_price.setText(String.format("¥%.2f",
										jobj.getDouble("qsje")));
								// A yyzt of 0 shows as open; any other value shows as resting.
								or_no_business
										.setText(jobj.getInt("yyzt") == 0 ? "营业中"
												: "休息中");
								// 获取整体评价等级
								JSONObject pinjiaObj = jobj
										.getJSONObject("pjxx");
								// One decimal place, for example 4.56 shows as "4.6"; the same
								// value also drives ratingBar.
								shop_score.setText(String.format("%.1f",
										pinjiaObj.getDouble("shpj")));
								ratingBar.setRating((float) pinjiaObj
										.getDouble("shpj"));
								// Wraps the review count in full-width parentheses, for example 12
								// becomes "（12）".
								evaluation_num.setText(String.format("（%d）",
										pinjiaObj.getInt("pjsl")));
								evaluation_name.setText(pinjiaObj
										.getString("yhzh"));
								evaluation_time.setText(pinjiaObj
										.getString("pjsj"));
								evaluation_ratingBar.setRating((float) pinjiaObj
										.getDouble("pjjg"));
								evaluation_content.setText(pinjiaObj
										.getString("pjnr"));
								String url = jobj
										.getString("mmxtp");
								// The image loads asynchronously, and the placeholder from options
								// shows until it arrives.
								ImageLoader.getInstance().displayImage(url, img, options);
							} else {
								// Any code other than 1 shows the retry view.
								content.addView(networkFailedView,
										IBaseNetworkUrls.RLP);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// JSON errors, including missing keys, show the same retry view as a
							// network failure.
							content.addView(networkFailedView,
									IBaseNetworkUrls.RLP);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						content.addView(networkFailedView,
								IBaseNetworkUrls.RLP);
					}
				}));

	}

	@Override
	public void onClick(View v) {
		if (phone__img_btn == v) {
			// Dialing happens only after the user confirms; ACTION_CALL places the call directly
			// rather than opening the dialer.
			Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定要拨电话给 “" + phone + "” 吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("拨打", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + phone));
							startActivity(intent);
						}
					}).create();
			dialog.show();
		} else if (reloadButton == v) {
			// 再试一次
			content.removeView(networkFailedView);
			findInit();
		} else if (pinjiaLayout == v) {
			// 查看店铺所有评价
			Intent intent = new Intent(this, PinjiaListActivity.class);
			// The shop id is passed so the review list queries the same shop.
			intent.putExtra("shopid", shopid);
			super.startActivity(intent);
		}
	}

	/**
	 * 
	 * <p>
	 * Title: updateImage
	 * </p>
	 * 
	 * <p>
	 * Description: 更新图片
	 * </p>
	 */
	private void updateImage(final String url) {
		// Fetches the full-size bitmap (0, 0 means no downscaling) as ARGB_8888, with no error
		// listener. The image is shown and cached only if no cache entry for the URL exists yet;
		// otherwise the downloaded bitmap is dropped.
		mQueue.add(new ImageRequest("" + url, new Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (bitmap != null) {
					if (ImageCacheUtil.INSTANCE
							.getCache(url) == null) {
						RecyclingBitmapDrawable rbd = new RecyclingBitmapDrawable(
								getResources(), bitmap);
						ImageCacheUtil.INSTANCE
								.putCache(url, rbd);
						img.setImageDrawable(rbd);
						// The flip animation runs only when a fresh bitmap was just set.
						imageUtil.animFlip(img);
					}
				}
			}
		}, 0, 0, Config.ARGB_8888, null));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause, so Umeng records time spent on this page.
		MobclickAgent.onPageStart("店铺详情页面"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店铺详情页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatch threads before the activity is torn down.
		mQueue.stop();
		super.onDestroy();
	}
}
