/*
 * Handles Baidu push service broadcasts by branching on the intent action. Plain and SDK messages
 * are only logged. A RECEIVE result carries JSON bytes whose user_id and channel_id are stored in
 * static fields of DianyadianApplication. A notification click opens YouhuiWebViewActivity when it
 * carries custom content JSON, and OrderListActivity when it carries none.
 */
package com.brivevel.dyd.shz.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.OrderListActivity;
import com.brivevel.dyd.shz.activity.YouhuiWebViewActivity;
import com.brivevel.dyd.shz.model.IndexListViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends BroadcastReceiver {
	
	// 用于接收系统消息以及处理收到透传消息后的响应
	public static final String TAG = MyPushMessageReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("33333333333333333333333");
		// Any exception here, such as a NullPointerException when the intent has no extras bundle,
		// is swallowed so that printing never stops the dispatch below.
		try {
			System.out.println(intent.getExtras().getString("notification_content")+","+intent.getExtras().getString("message_string"));
		} catch (Exception e) {
		}
		// Each branch compares against one fixed action string, and an action that matches none of
		// them does nothing.
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString(
					"message_string");
			Log.i(TAG, "222222onMessage: " + message);
			Log.d(TAG,
					"11111EXTRA_EXTRA = "
							+ intent.getStringExtra("extra_extra_custom_content"));
			
		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.RECEIVE")) {
			
			// 方法名与错误码（未使用）
			String method = intent
					.getStringExtra("method");
			int errorCode = intent.getIntExtra(
					"error_msg",
					0);
			// 返回内容
			String content = null;
			if (intent.getByteArrayExtra("content") != null) {
				// The bytes are decoded with the platform default charset.
				content = new String(
						intent.getByteArrayExtra("content"));
			}
			System.out.println("content="+content);
			// 保存返回的 user_id 和 channel_id（没有返回内容时不处理）
			if (content != null) {
				try {
					// Expects {"response_params":{"user_id":…,"channel_id":…}}. A missing key
					// throws JSONException, which is only printed. If user_id is present but
					// channel_id is missing, bUserId is already overwritten while channelId keeps
					// its old value.
					JSONObject obj = new JSONObject(content);
					JSONObject jobj = obj.getJSONObject("response_params");
					DianyadianApplication.bUserId = jobj.getString("user_id");
					DianyadianApplication.channelId = jobj.getString("channel_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.notification.CLICK")) {
			Log.d(TAG,
					"EXTRA_EXTRA = "
							+ intent.getStringExtra("extra_extra_custom_content"));
			
			// A click with custom content opens the web page for the entry it describes, and a
			// click without it falls back to the order list.
			if(intent.getStringExtra("extra_extra_custom_content")!=null){
				try {
					Intent mIntent;
					// The JSON must carry shzh, data, shmc, yykssj, yyjssj, yf, meby and sjgg. Any
					// missing or malformed key throws, the catch prints the error, and no activity
					// starts for that click.
					JSONObject obj = new JSONObject(intent.getStringExtra("extra_extra_custom_content"));
					
					String shzh=obj.getString("shzh");
					String url = obj.getString("data");
					mIntent = new Intent(context, YouhuiWebViewActivity.class);  
					// NEW_TASK is required because a receiver's context is not an Activity.
					// CLEAR_TOP reuses an existing instance and drops the activities above it.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// juli and iconUrl stay null, and yf and meby fill peisongPrice and
					// youhuiPrice. The model travels as a Serializable extra under the key "shzh".
					IndexListViewModel model = new IndexListViewModel(shzh,obj.getString("shmc"), obj.getString("yykssj"), obj.getString("yyjssj"), null, obj.getDouble("yf"), obj.getDouble("meby"), null);
					model.setGonggao(obj.getString("sjgg"));
					mIntent.putExtra("shzh", model); 
					mIntent.putExtra("url", url);
					context.startActivity(mIntent);  
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				Intent mIntent = new Intent(context, OrderListActivity.class);  
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);  
			}
			
			// Runs after either click path, logging the full intent as a URI string.
			Log.d(TAG, "intent=" + intent.toUri(0));

		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.sdk.RECEIVE")
				|| intent.getAction().equals(
						"com.baidu.android.pushservice.action.SDK_MESSAGE")) {
			// These two SDK actions are logged and not otherwise handled.
			Log.d(TAG,
					"12121EXTRA_EXTRA = "
							+ intent.getStringExtra("extra_extra_custom_content"));
		}
	}
}
