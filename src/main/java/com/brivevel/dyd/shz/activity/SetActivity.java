/*
 * Lets a new user finish registering: it collects a password and a name for the phone number and
 * code passed in by the previous screen, and posts them as a registration request. On success it
 * opens the login screen with that phone and password; otherwise it shows the server's message or
 * a network error toast. The isLogin flag blocks a second submission while a request is in flight,
 * and both response listeners clear it and dismiss the progress dialog. onDestroy cancels queued
 * requests before stopping the queue.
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

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetActivity extends BaseBackActionBarActivity implements OnClickListener {
	private Button finish;// 完成按钮
	private String phoneNumber;// 手机号码
	private EditText setPassword;// 密码
	private EditText name;// 姓名
	/**
	 * Set to true just before the request is queued, and cleared in the success listener's finally
	 * block and in the error listener; while it is true, taps on the finish button are ignored.
	 */
	private boolean isLogin;// 是否正在请求注册
	/**
	 * Reused for every submission; each submit overwrites the same four keys, so no values from an
	 * earlier attempt remain.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private RequestQueue mQueue;
	private ProgressDialog progressDialog;
	private String code;// 验证码
	private InputMethodManager imm;// 输入法控制
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.set);
		// Read once from the launching intent and reused for every submit; neither value is
		// checked here.
		phoneNumber = super.getIntent().getStringExtra("phoneNumber");
		code = super.getIntent().getStringExtra("code");
		imm = (InputMethodManager) this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		setPassword = (EditText) super.findViewById(R.id.password);
		name = (EditText) super.findViewById(R.id.name);
		finish = (Button) super.findViewById(R.id.finish);
		finish.setOnClickListener(this);
		mQueue = Volley.newRequestQueue(this);
	}
	@Override
	public void onClick(View v) {
		// Hides the keyboard on any click, before validation, and only when a focused view with a
		// window token exists.
		if(this.getCurrentFocus()!=null && this.getCurrentFocus().getWindowToken()!=null){
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (finish==v && !isLogin) {
			// The password must be at least 6 characters counted on the untrimmed text, and must
			// not be blank after trimming. Example: "abc12" (5 characters) is rejected, and six
			// spaces pass the length check but trim to "" and are rejected.
			if(setPassword.getText().toString()==null || "".equals(setPassword.getText().toString().trim()) || setPassword.getText().toString().length() <6 ){
				Toast.makeText(SetActivity.this, "密码必须大于等于6位", Toast.LENGTH_SHORT).show();
			}else if(name.getText().toString()==null || "".equals(name.getText().toString().trim())){
				Toast.makeText(SetActivity.this, "用户姓名不能为空", Toast.LENGTH_SHORT).show();
			}else{
				// 发送请求。。。
				isLogin = true;
				// The last two arguments make the dialog determinate=false and cancelable=true;
				// the listeners below dismiss it.
				progressDialog = ProgressDialog.show(SetActivity.this, null, "正在请求...", false, true);
				params.put("mobile", phoneNumber);
				params.put("validate", code);
				params.put("password", setPassword.getText().toString());
				params.put("name", name.getText().toString());
				mQueue.add(new CustomRequest(Method.POST, "https://api.shop-app.example/user/Register", AuthUtil.convertAuth(params),  new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							// A code of 1 counts as success. The login screen is opened with
							// CLEAR_TOP and receives the phone number and the typed password as
							// extras.
							if(obj.getInt("code")==1){
								Intent intent = new Intent(SetActivity.this,LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("phoneNumber", phoneNumber);
								intent.putExtra("password", setPassword.getText().toString());
								startActivity(intent);
							}else{
								AlertDialog alertDialog = new AlertDialog.Builder(
										SetActivity.this)
										.setTitle("提示")
										.setMessage(obj.getString("msg"))
										.setNegativeButton("确定", null)
										.create();
								alertDialog.show();
							}
						} catch (Exception e) {
							// A response that is not JSON, or that lacks "code" or "msg", ends up
							// here and is reported like a network failure.
							e.printStackTrace();
							Toast.makeText(SetActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
						} finally {
							// Because this runs in the finally block, the flag is cleared and the
							// dialog is closed on success, on server refusal and on parse errors
							// alike.
							isLogin = false;
							progressDialog.dismiss();
						}
					}
				}, new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						isLogin = false;
						progressDialog.dismiss();
						Toast.makeText(SetActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops answers still on the way, so no dialog opens on a closed screen.
		mQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		// Halts the dispatch threads created by newRequestQueue in onCreate, after the cancel
		// above, and before super.onDestroy.
		mQueue.stop();
		super.onDestroy();
	}
}
