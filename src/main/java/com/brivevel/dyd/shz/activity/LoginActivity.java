/*
 * Takes a phone number and posts it to the login-SMS endpoint through Volley. On success it passes
 * the number and the server's nickname and isReg fields to WangjimimaActivity, then closes. The
 * isLogin flag blocks a second request while one is pending and is cleared on every response path,
 * and onDestroy cancels whatever is still queued.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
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

public class LoginActivity extends BaseBackActionBarActivity implements View.OnClickListener {

	private EditText userName;
	private Button login;
	private InputMethodManager imm;
	/**
	 * Shared request body: devicetype "3" is set once in onCreate, mobile is overwritten on each
	 * attempt, and AuthUtil.convertAuth builds the sent parameters from it.
	 */
	private Map<String,Object> params = new HashMap<String,Object>();
	private RequestQueue mQueue;
	/**
	 * True while a request is pending; further taps on the button are ignored until a response or
	 * error clears it.
	 */
	private boolean isLogin;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.login);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		userName = (EditText) super.findViewById(R.id.userName);
		login = (Button) super.findViewById(R.id.login);
		login.setOnClickListener(this);
		mQueue = Volley.newRequestQueue(this);
		params.put("devicetype", "3");
		
	}
	@Override
	public void onClick(View v) {
    	// Hides the soft keyboard on any click, but only when a focused view has a window token.
    	if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null){
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    	
		if(login == v){
			if(!isLogin){
				// A number made only of spaces counts as empty; otherwise the untrimmed text is
				// sent.
				if(userName.getText().toString() == null || "".equals(userName.getText().toString().trim())){
					Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					isLogin = true;
					// The dialog can be cancelled with back; the request keeps running until the
					// screen is destroyed.
					progressDialog = ProgressDialog.show(this, null, "正在登录中...", false,true);
					params.put("mobile", userName.getText().toString());
					mQueue.add(new CustomRequest(Request.Method.POST, "https://api.shop.example/User/GetCustomerLoginSMS", AuthUtil.convertAuth(params), new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject obj = new JSONObject(response);
								// Code 1 means success; any other code shows the server's msg text
								// in a dialog.
								if(obj.getInt("code") == 1){
									Intent intent = new Intent(LoginActivity.this,WangjimimaActivity.class);
									intent.putExtra("phoneNumber", userName.getText().toString());
									intent.putExtra("nickname", obj.getJSONObject("data").getString("nickname"));
									intent.putExtra("isReg", obj.getJSONObject("data").getInt("isReg"));
									LoginActivity.this.startActivity(intent);
									LoginActivity.this.finish();
								}else{
									AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
										.setTitle("提示")
										.setMessage(obj.getString("msg"))
										.setNegativeButton("确定",null)
										.create();
									alertDialog.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								progressDialog.dismiss();
								isLogin = false;
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network or server failures show a toast and reset the same state as
							// a normal response.
							Toast.makeText(LoginActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
							isLogin = false;
						}
					}));
				}
			}
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("onNewIntent");
		// When an existing instance is reused, the phone field is refilled from the phoneNumber
		// extra.
		userName.setText(intent.getStringExtra("phoneNumber"));
	}
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Drops answers still on the way, so no dialog opens on a closed screen.
		mQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				// Matches every request, so cancelAll drops all of them before stop halts the
				// queue.
				return true;
			}
		});
		mQueue.stop();
		super.onDestroy();
	}
	
	
	
}
