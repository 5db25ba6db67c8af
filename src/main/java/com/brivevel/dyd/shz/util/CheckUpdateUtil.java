/*
 * Asks the server whether a newer build exists and offers to download it. checkUpdate posts an
 * authenticated request through the given Volley queue and compares data.versionCode in the reply
 * with the installed versionCode. A higher server value shows a dialog whose confirm button starts
 * DownLoadService with the reply's url and apkName. The ProgressDialog is optional: when given, it
 * is dismissed on success and on error, and it is also what makes the up-to-date dialog appear.
 */
package com.brivevel.dyd.shz.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivevel.dyd.shz.service.DownLoadService;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtil {

	public static void checkUpdate(RequestQueue mQueue, final Context context, final ProgressDialog pDialog) {
		String url = "https://capi.shop-demo.example/OAUTH/UpdateApp";
		mQueue.add(new CustomRequest(Request.Method.POST, url, AuthUtil.convertAuth(null),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The dialog is dismissed before parsing, so a malformed reply still
						// closes it.
						if(pDialog!=null) {
							pDialog.dismiss();
						}
						try {
							JSONObject obj = new JSONObject(response);
							// Any code other than 1 ends here with no dialog.
							if(obj.getInt("code")==1) {
								// If the package lookup fails, versionCode stays 0, so any
								// positive server versionCode counts as newer.
								int versionCode = 0;
								try {
									versionCode = context.getPackageManager().getPackageInfo("com.brivevel.dyd.shz.activity", 0).versionCode;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								// Declared final so the click listener can read url and apkName
								// later, when the button is pressed.
								final JSONObject jobj = obj.getJSONObject("data");
								if(jobj.getInt("versionCode")>versionCode) {
									Dialog dialog = new AlertDialog.Builder(context)
											.setTitle("发现新版本") 
											.setMessage(jobj.getString("updateDesc")) 
											.setNegativeButton("取消",
													null)
											.setPositiveButton("立即升级",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															Intent intent = new Intent(context, DownLoadService.class);
															try {
																intent.putExtra("url", jobj.getString("url"));
																intent.putExtra("fileName", jobj.getString("apkName"));
																context.startService(intent);
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}).create();
									dialog.show();
								} else {
									// When no ProgressDialog was passed, an up-to-date result
									// shows nothing.
									if(pDialog!=null) {
										Dialog dialog = new AlertDialog.Builder(context)
										.setTitle("提示") 
										.setMessage("当前版本已是最新版本，无需更新！") 
										.setNegativeButton("确定",
												null)
										.create();
										dialog.show();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(pDialog!=null) {
							pDialog.dismiss();
						}
						// A network error always shows a short toast, whether or not a progress
						// dialog was given.
						Toast.makeText(context, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}));
	}
}
