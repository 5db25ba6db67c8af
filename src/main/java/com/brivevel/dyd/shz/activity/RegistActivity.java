/*
 * Sends the entered phone number to either the registration endpoint or the forgot-password
 * endpoint, chosen by the wangjimima extra. On success it opens the matching next screen with the
 * number attached. The isLogin flag and a progress dialog keep it to one request at a time. Both
 * are reset whenever the request ends: on success, on a code other than 1, or on failure. A code
 * other than 1 shows the server's msg in an alert.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistActivity extends BaseBackActionBarActivity implements
		OnClickListener {

	private RequestQueue mQueue;
	private Map<String, Object> params = new HashMap<String, Object>();

	private EditText registPhoneNumber;
	private Button registNext;
	private InputMethodManager imm;
	private ProgressDialog progressDialog;

	/**
	 * When true the screen serves password recovery: it uses the forgot-password path and
	 * continues to WangjimimaActivity instead of VerifyActivity.
	 */
	private boolean wangjimima;

	private boolean isLogin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.regist);

		wangjimima = super.getIntent().getBooleanExtra("wangjimima", false);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		registPhoneNumber = (EditText) super.findViewById(R.id.phoneNumber);
		registNext = (Button) super.findViewById(R.id.next);

		registNext.setOnClickListener(this);

		mQueue = Volley.newRequestQueue(this);
	}

	@Override
	public void onClick(View v) {
		// Runs for every click, before the button check, so the keyboard is hidden even when the
		// request is then refused.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
		}
		if (registNext == v && !isLogin) {
			// The emptiness check trims the text, so a number made only of spaces is rejected. The
			// number is still sent and passed on as typed, so " 123" keeps its leading space.
			if (registPhoneNumber.getText().toString() == null
					|| "".equals(registPhoneNumber.getText().toString().trim())) {
				Toast.makeText(RegistActivity.this, "手机号码不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			isLogin = true;
			// The last argument lets the user cancel the dialog, but isLogin stays true until the
			// request answers, so the button stays blocked after a cancel.
			progressDialog = ProgressDialog.show(RegistActivity.this, null,
					"正在请求...", false, true);
			params.put("mobile", registPhoneNumber.getText().toString());
			// 忘记密码与注册使用不同的接口
			String path = wangjimima ? "/user/ForgetPassSendMobile"
					: "/user/RegisterMobile";
			mQueue.add(new CustomRequest(Method.POST, "https://api.shop-order.example" + path, AuthUtil
					.convertAuth(params), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						if (obj.getInt("code") == 1) {
							if (wangjimima) {
								Intent intent = new Intent(RegistActivity.this,
										WangjimimaActivity.class);
								intent.putExtra("phoneNumber",
										registPhoneNumber.getText().toString());
								startActivity(intent);
							} else {
								Intent intent = new Intent(RegistActivity.this,
										VerifyActivity.class);
								intent.putExtra("phoneNumber",
										registPhoneNumber.getText().toString());
								startActivity(intent);
							}
						} else {
							AlertDialog alertDialog = new AlertDialog.Builder(
									RegistActivity.this)
									.setTitle("提示")
									.setMessage(obj.getString("msg"))
									.setNegativeButton("确定", null).create();
							alertDialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The reset sits in finally so that a malformed reply, which is only
						// logged, still frees the button and closes the dialog.
						isLogin = false;
						progressDialog.dismiss();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					isLogin = false;
					progressDialog.dismiss();
					Toast.makeText(RegistActivity.this, "网络异常，请稍候再试",
							Toast.LENGTH_SHORT).show();
				}
			}));
		}
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}
}
