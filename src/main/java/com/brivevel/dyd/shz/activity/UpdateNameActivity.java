/*
 * Edits the logged-in member's display name, pre-filled from DianyadianApplication.memberModel.
 * There is no submit button: the keyboard's send, done or Enter key triggers the request. On
 * success it updates the in-memory model, writes it to SQLite through MemberSqliteOperate,
 * refreshes the drawer header, and returns to MainActivity. The isSubmiting flag blocks repeated
 * submits until a listener clears it.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateNameActivity extends BaseBackActionBarActivity {

	private ProgressDialog dialog;// 弹出框
	private EditText name;// 姓名
	/**
	 * Cleared by both listeners, so the next key action can submit again.
	 */
	private boolean isSubmiting;// 是否正在提交数据
	private Map<String, Object> params = new HashMap<String, Object>();
	private RequestQueue mQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.update_name);
		name = (EditText) super.findViewById(R.id.name);
		// Reads the shared model directly, so memberModel must be set when this screen opens.
		name.setText(DianyadianApplication.memberModel.getName());
		name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// For a hardware Enter key only ACTION_DOWN counts, so the key's UP event
						// does not submit a second time.
						if ((actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null
										&& KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event
										.getAction() == KeyEvent.ACTION_DOWN))
								&& !isSubmiting) {			
							// The name is not trimmed here, so a single space passes this check.
							if(name.getText().toString()==null || "".equals(name.getText().toString())){
								Toast.makeText(UpdateNameActivity.this, "用户姓名不能为空", Toast.LENGTH_SHORT).show();
							}else{
								isSubmiting = true;
								dialog = ProgressDialog.show(UpdateNameActivity.this, null, "正在提交...", false, true);
								// params only ever holds "name", overwritten on each submit.
								params.put("name", name.getText().toString());
								mQueue.add(new CustomRequest(Method.POST, "https://api.shop-app.example/user/UpdateName", AuthUtil.convertAuth(params),  new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										// Reset before parsing, so the screen can submit again
										// even if parsing throws.
										isSubmiting = false;
										dialog.dismiss();
										try {
											JSONObject obj = new JSONObject(response);
											if(obj.getInt("code")==1){
												// 保存用户数据
												MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(UpdateNameActivity.this);
												MemberSqliteOperate operate = new MemberSqliteOperate(helper.getWritableDatabase());
												DianyadianApplication.memberModel.setName(name.getText().toString());
												operate.update(DianyadianApplication.memberModel);
												helper.close();
												// Refreshes the drawer header so it shows the new
												// name.
												MenuDrawerUtil.setUserInfo();
												Toast.makeText(UpdateNameActivity.this, "恭喜您，修改姓名成功。", Toast.LENGTH_LONG).show();
												Intent intent = new Intent(UpdateNameActivity.this,MainActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
												// The result reaches only a caller that used
												// startActivityForResult; UserCenterActivity instead
												// re-reads the model in onResume.
												setResult(RESULT_OK, new Intent().putExtra("name", name.getText().toString()));
												UpdateNameActivity.this.finish();
											}else{
												Toast.makeText(UpdateNameActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(UpdateNameActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
										}
									}
								}, new com.android.volley.Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										isSubmiting = false;
										dialog.dismiss();
										Toast.makeText(UpdateNameActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
									}
								}));
							}
						}
						// Returning false leaves the editor's own handling of the action in place.
						return false;
					}
				});
		// Created after the listener is attached; that is enough, because the listener fires only
		// on user input after onCreate.
		mQueue = Volley.newRequestQueue(this);
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}
}
