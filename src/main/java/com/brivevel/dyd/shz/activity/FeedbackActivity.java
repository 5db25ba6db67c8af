/*
 * Collects free-text feedback and posts it to the feedback endpoint with a Volley queue owned by
 * this screen. A click is ignored while a submission is in flight; the flag is cleared by both the
 * success and error callbacks. On code 1 the server message is shown and the screen closes; any
 * other code sends the user to login.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends BaseBackActionBarActivity implements View.OnClickListener {

	private RequestQueue mQueue;
	/**
	 * Request body reused across clicks, so each submit overwrites the single "content" key rather
	 * than adding entries.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private EditText feedbackContent;
	private Button submit;
	/**
	 * Blocks duplicate posts between the click and the response; set just before queuing and
	 * cleared in both callbacks.
	 */
	private boolean isSubmiting;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.feedback);
		feedbackContent = (EditText) super.findViewById(R.id.feedbackContent);
		submit = (Button) super.findViewById(R.id.submit);
		submit.setOnClickListener(this);
		mQueue = Volley.newRequestQueue(this);
	}

	@Override
	public void onClick(View v) {
		if (submit == v && !isSubmiting) {
			// Rejects blank or whitespace-only input, but the untrimmed text is what gets sent.
			if ("".equals(feedbackContent.getText().toString().trim())) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				return;
			}
			params.put("content", feedbackContent.getText().toString());
			// Set before the request is queued so a second tap during the network call falls
			// through the guard above.
			isSubmiting = true;
			// Cancelable but not indeterminate-toggled; dismissing it by back press does not
			// cancel the request, so callbacks still run later.
			dialog = ProgressDialog.show(this, null, "正在提交...", false, true);
			mQueue.add(new CustomRequest(Method.POST, "https://api.shop-app.example/user/Feedback",
					AuthUtil.convertAuth(params), new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							dialog.dismiss();
							isSubmiting = false;
							try {
								JSONObject obj = new JSONObject(response);
								// Only code 1 counts as success; the activity finishes and the
								// long toast outlives it because it is shown on the application
								// window.
								if (obj.getInt("code") == 1) {
									Toast.makeText(FeedbackActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
									finish();
								} else {
									// 内容已检查, 失败即登录失效
									LoginUtil.gotoLogin2(FeedbackActivity.this);
								}
							} catch (Exception e) {
								// A malformed body or missing key lands here after the dialog is
								// already dismissed and the flag cleared, so the user can
								// resubmit.
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							isSubmiting = false;
							dialog.dismiss();
							Toast.makeText(FeedbackActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
						}
					}));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the queue so pending callbacks are not delivered to a destroyed activity.
		mQueue.stop();
		super.onDestroy();
	}
}
