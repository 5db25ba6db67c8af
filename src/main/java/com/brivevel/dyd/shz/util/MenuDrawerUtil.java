/*
 * Builds the slide-out navigation menu that an activity attaches to its content, fills it with
 * user details, a coupon badge and a share item, and routes menu clicks to other activities. The
 * constructor swaps in a fresh Volley queue, and getInstance must then run before the static
 * setUserInfo, because it assigns the static name, phone and badge views. Each drawer slide
 * refreshes the coupon count and, until one fetch has succeeded, the share content. Clicks compare
 * the target against DianyadianApplication.menuPosition, so reopening the current screen does
 * nothing, and the share item posts a webpage through the IWXAPI.
 */
package com.brivevel.dyd.shz.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brivevel.dyd.shz.activity.AboutActivity;
import com.brivevel.dyd.shz.activity.AddressListActivity;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.LoginActivity;
import com.brivevel.dyd.shz.activity.MainActivity;
import com.brivevel.dyd.shz.activity.OrderListActivity;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.activity.UserCenterActivity;
import com.brivevel.dyd.shz.activity.XianjinquanListActivity;

import java.io.ByteArrayOutputStream;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;

public class MenuDrawerUtil implements View.OnClickListener
{

	/**
	 * Hosting activity, which is finished when a click moves to another screen.
	 */
	private Activity context;
	/** The newest drawer's queue: a new drawer stops the last one's, as the other static views are replaced too. */
	private static RequestQueue mQueue;

	/**
	 * Points at the most recently attached drawer, which onClick closes.
	 */
	public static MenuDrawer mDrawer;

	/**
	 * Badge view: shown when the coupon count is nonzero and hidden when it is zero.
	 */
	public static ImageView hongdian;

	private static TextView name, phone;

	/**
	 * Kept so that each new call can cancel the still-pending request of the same kind.
	 */
	private Request<String> request, wxRequest;

	/**
	 * Share content from the server; while any is null, sharedToWeiXin falls back to the built-in
	 * title, description or icon.
	 */
	private static byte[] imgData;
	private static String title, subTitle;

	/**
	 * Static, so once one fetch succeeds, later drawers skip the share-content request too.
	 */
	private static boolean isWeixinFinish;

	public MenuDrawerUtil(Activity context)
	{
		this.context = context;
		if (mQueue != null)
			mQueue.stop();
		mQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Attaches an overlay drawer, inflates the menu layout into it, places layoutId as the
	 * content, and records position as the current screen.
	 */
	public final MenuDrawer getInstance(int layoutId, int position)
	{
		// -1个人中心 0首页 1我的订单 2现金券 3收货地址 4关于
		DianyadianApplication.menuPosition = position;
		mDrawer = MenuDrawer.attach(context, MenuDrawer.Type.OVERLAY);
		View tempView = context.getLayoutInflater().inflate(R.layout.left_menu,
				null);
		name = (TextView) tempView.findViewById(R.id.name);
		phone = (TextView) tempView.findViewById(R.id.phone);
		hongdian = (ImageView) tempView.findViewById(R.id.hongdian);

		View userCenter = tempView.findViewById(R.id.userCenter);
		View centerIndex = tempView.findViewById(R.id.centerIndex);
		View yqhy = tempView.findViewById(R.id.yqhy);
		View wddd = tempView.findViewById(R.id.wddd);
		View about = tempView.findViewById(R.id.about);
		View wddz = tempView.findViewById(R.id.wddz);
		View wdxjq = tempView.findViewById(R.id.wdxjq);
		yqhy.setOnClickListener(this);
		userCenter.setOnClickListener(this);
		centerIndex.setOnClickListener(this);
		wddd.setOnClickListener(this);
		about.setOnClickListener(this);
		wddz.setOnClickListener(this);
		wdxjq.setOnClickListener(this);

		mDrawer.setMenuView(tempView);
		mDrawer.setContentView(layoutId);
		mDrawer.setSlideDrawable(R.drawable.ic_drawer);
		mDrawer.setDrawerIndicatorEnabled(true);
		// The drawer indicator above only finds the framework action bar; the support bar shows the home button.
		ActionBar actionBar = ((ActionBarActivity) context).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
		mDrawer.peekDrawer(1000, 0);
		mDrawer.setDropShadowSize(5);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		// Menu width leaves 150 px of content visible; on a 1080 px wide screen the menu is 930
		// px.
		mDrawer.setMenuSize(w_screen - 150);
		mDrawer.closeMenu();

		// Must follow the findViewById calls above, since setUserInfo writes into the views
		// assigned there.
		setUserInfo();

		mDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener()
		{

			@Override
			public void onDrawerStateChange(int oldState, int newState)
			{

			}

			// Fires repeatedly during a drag; each call cancels the pending coupon request, so
			// only the latest one delivers a result.
			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels)
			{
				initNetwork();
				if (!isWeixinFinish)
					initWeixin();
			}
		});

		return mDrawer;
	}


	/**
	 * Posts the auth parameters from AuthUtil.convertAuth and reads code and couponsnum from the
	 * JSON reply; errors are silently ignored.
	 */
	private void initNetwork()
	{

		if (request != null)
		{
			request.cancel();
			request = null;
		}

		request = mQueue.add(
				new CustomRequest(Request.Method.POST, "https://api.shop.example/Coupons/GetCouponsNum",
						AuthUtil.convertAuth(null), new Response.Listener<String>()
						{
							@Override
							public void onResponse(String response)
							{
								try
								{
									JSONObject obj = new JSONObject(response);
									// Any code other than 1 leaves the badge as it was.
									if (obj.getInt("code") == 1)
									{
										if (obj.getInt("couponsnum") == 0)
										{
											hongdian.setVisibility(View.GONE);
										} else
										{
											hongdian.setVisibility(View.VISIBLE);
										}
									}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{
							}
						}));
	}

	/**
	 * Uses the static views, so it needs getInstance to have run at least once; with no member
	 * model it shows fixed placeholder text.
	 */
	public static void setUserInfo()
	{
		if (DianyadianApplication.memberModel != null)
		{
			phone.setText(DianyadianApplication.memberModel.getUserName());
			name.setText(DianyadianApplication.memberModel.getName());
		} else
		{
			name.setText("个人中心");
			phone.setText("登录后即可享受更多特权");
		}
	}

	@Override
	public void onClick(View v)
	{
		// Every item closes the drawer first, including the share item.
		mDrawer.closeMenu();
		if (v.getId() == R.id.yqhy)
		{
			sharedToWeiXin();
		} else if (v.getId() == R.id.userCenter)
		{
			// Position -1 means the user center is already showing, so the click does nothing; a
			// logged-in user replaces this activity, otherwise login opens on top without
			// finishing it.
			if (DianyadianApplication.menuPosition != -1)
			{
				if (DianyadianApplication.memberModel != null)
				{
					Intent intent = new Intent(context, UserCenterActivity.class);
					context.startActivity(intent);
					context.finish();
					DianyadianApplication.menuPosition = -1;
				} else
				{
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
			}
		} else if (v.getId() == R.id.centerIndex)
		{
			if (DianyadianApplication.menuPosition != 0)
			{
				Intent intent = new Intent(context, MainActivity.class);
				context.startActivity(intent);
				context.finish();
			}
			// Set even when unchanged, so repeated taps keep the position at 0.
			DianyadianApplication.menuPosition = 0;
		} else if (v.getId() == R.id.wddd)
		{
			// Orders, coupons and addresses require a member; without one, login opens on top and
			// menuPosition is left as is.
			if (DianyadianApplication.memberModel == null)
			{
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			} else
			{
				if (DianyadianApplication.menuPosition != 1)
				{
					Intent intent = new Intent(context, OrderListActivity.class);
					context.startActivity(intent);
					context.finish();
				}
				DianyadianApplication.menuPosition = 1;
			}
		} else if (v.getId() == R.id.wdxjq) {
			if (DianyadianApplication.memberModel == null)
			{
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			} else
			{
				if (DianyadianApplication.menuPosition != 2)
				{
					Intent intent = new Intent(context,
							XianjinquanListActivity.class);
					context.startActivity(intent);
					context.finish();
				}
				DianyadianApplication.menuPosition = 2;
			}
		} else if (v.getId() == R.id.wddz)
		{
			if (DianyadianApplication.memberModel == null)
			{
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			} else
			{
				if (DianyadianApplication.menuPosition != 3)
				{
					Intent intent = new Intent(context,
							AddressListActivity.class);
					context.startActivity(intent);
					context.finish();
				}
				DianyadianApplication.menuPosition = 3;
			}
		} else if (v.getId() == R.id.about)
		{
			if (DianyadianApplication.menuPosition != 4)
			{
				Intent intent = new Intent(context, AboutActivity.class);
				context.startActivity(intent);
				context.finish();
			}
			DianyadianApplication.menuPosition = 4;
		}
	}

	/**
	 * Registers the app, builds a webpage message whose URL ends with the member's user name, or
	 * with nothing when logged out, and sends it to the timeline scene.
	 */
	private void sharedToWeiXin() {

		IWXAPI api;
		api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://api.shop.example/home/Pengyouquan/" + (DianyadianApplication.memberModel == null ? "" : DianyadianApplication.memberModel.getUserName());
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title == null ? "便利购:身边超市,送货上门" : title;
		msg.description = subTitle == null ? "便利购是一款基于移动平台的日常快消品类购物应用APP，根据用户所在地址定位推荐附近便利店，随时随地购买生活所需日用品和快消品，“足不出户也能买到楼下便利店里的油盐酱醋茶”，享受比传统网购更简单、便捷、快速的购物体验" : subTitle;

		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon);
		// Server bytes are used as given; otherwise the icon is PNG-encoded and its bitmap
		// recycled.
		msg.thumbData = imgData == null ? bmpToByteArray(thumb, true) : imgData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Current time in milliseconds tags the request so that separate shares carry different
		// transaction strings.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	/**
	 * Unauthenticated fetch of share title, subtitle and Base64 image; a failed parse leaves
	 * isWeixinFinish false, so the next slide tries again.
	 */
	private void initWeixin()
	{

		if (wxRequest != null)
		{
			wxRequest.cancel();
		}

		wxRequest = mQueue.add(
				new CustomRequest(Request.Method.POST, "https://api.shop.example/user/GetShareMes",
						null, new Response.Listener<String>()
						{
							@Override
							public void onResponse(String response)
							{
								try
								{
									JSONObject jobj = new JSONObject(response);
									JSONObject jdata = jobj.getJSONObject("data");
									title = jdata.getString("title");
									subTitle = jdata.getString("subtitle");
									imgData = Base64.decode(jdata.getString("img"), Base64.DEFAULT);
									// Set last, so the flag becomes true only after all three
									// fields parsed.
									isWeixinFinish = true;
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}, null));
	}

	/**
	 * Turns pairs of hex digits, either case, into bytes; needs an even length, since each loop
	 * step reads two characters.
	 */
	public byte[] hex2byte(String s) {
		byte[] src = s.toLowerCase().getBytes();
		byte[] ret = new byte[src.length / 2];
		for (int i = 0; i < src.length; i += 2) {
			byte hi = src[i];
			byte low = src[i + 1];
			hi = (byte) ((hi >= 'a' && hi <= 'f') ? hi - 'a' + 10 : hi - '0');
			low = (byte) ((low >= 'a' && low <= 'f') ? low - 'a' + 10 : low - '0');
			// High digit shifted into the top four bits: "1f" gives 1 and 15, so 0x1F, which is
			// 31.
			ret[i / 2] = (byte) ((hi << 4) | low);
		}
		return ret;
	}

	/**
	 * Compresses the bitmap to PNG, optionally recycling it afterwards; recycling is done only
	 * after compress has already written the bytes out.
	 */
	private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
