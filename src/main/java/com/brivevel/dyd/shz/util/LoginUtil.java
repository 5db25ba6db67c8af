/*
 * Handles the signed-out path. gotoLogin and gotoLogin2 mark the cached member as logged out in
 * the member table, clear DianyadianApplication.memberModel and show a dialog that opens
 * LoginActivity. They differ in one step: gotoLogin also finishes the calling activity, while
 * gotoLogin2 leaves it on the back stack. checkVersion posts a token request; when the reply code
 * is not 1, it finishes the activity, logs the member out the same way and sets
 * DianyadianApplication.isRedirect.
 */
package com.brivevel.dyd.shz.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.LoginActivity;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginUtil {

	/**
	 * If memberModel is null, setLogin throws NullPointerException inside the try; the stack trace
	 * is printed, and the method still clears state and shows the dialog.
	 */
	public static void gotoLogin(final Activity context) {
		MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		MemberSqliteOperate operate = new MemberSqliteOperate(db);
		try {
			DianyadianApplication.memberModel.setLogin(false);
			operate.update(DianyadianApplication.memberModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared after the write, so AuthUtil.convertAuth2 queries the database again. The row's
		// islogin is now false, so no member is found and the token becomes empty.
		DianyadianApplication.memberModel = null;
		helper.close();
		Dialog dialog = new AlertDialog.Builder(context).setTitle("提示")
				.setMessage("您还未登录，请先登录")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(context, LoginActivity.class);
						// LoginActivity is started first and then finish removes the current
						// screen, so back from login does not return to it.
						context.startActivity(intent);
						context.finish();
					}
				}).create();
		dialog.show();
	}
	
	public static void gotoLogin2(final Activity context) {
		MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		MemberSqliteOperate operate = new MemberSqliteOperate(db);
		try {
			DianyadianApplication.memberModel.setLogin(false);
			operate.update(DianyadianApplication.memberModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DianyadianApplication.memberModel = null;
		helper.close();
		Dialog dialog = new AlertDialog.Builder(context).setTitle("提示")
				.setMessage("您还未登录，请先登录")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				}).create();
		dialog.show();
	}

	public static void checkVersion(final Activity context, RequestQueue mQueue) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", "13800000000");
		params.put("password", "YOUR_PASSWORD");
		String url = "https://capi.shop-demo.example/oauth/token";
		// convertAuth adds token, appid and sign into this same map before it is posted.
		mQueue.add(new CustomRequest(Request.Method.POST, url, AuthUtil.convertAuth(params),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							if(obj.getInt("code")!=1) {
								// The activity is finished first but still serves as the Context
								// for the database helper below.
								context.finish();
								MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(context);
								SQLiteDatabase db = helper.getWritableDatabase();
								MemberSqliteOperate operate2 = new MemberSqliteOperate(db);
								try {
									DianyadianApplication.memberModel.setLogin(false);
									// Overwrites the stored token with a fixed value and clears
									// the flag, so the saved row no longer holds the previous
									// token.
									DianyadianApplication.memberModel.setToken("aaaaaa");
									operate2.update(DianyadianApplication.memberModel);
								} catch (Exception e) {
									e.printStackTrace();
								}
								DianyadianApplication.memberModel = null;
								helper.close();
								DianyadianApplication.isRedirect = true;
							}
						} catch (Exception e) {
						}
					}

				}, null));
	}
}
