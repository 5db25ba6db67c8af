/*
 * Collects a star rating and a text review for the item named by the tid extra and posts them with
 * Volley. The tid goes into the shared params map once in onCreate, and each submit adds Content
 * and Result to the same map before sending. A flag and a progress dialog cover the wait so only
 * one request is in flight. On a code of 1 the screen returns RESULT_OK with the position extra it
 * was started with; any other code or a parse error keeps the screen open with a message.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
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

public class PingjiaActivity extends BaseBackActionBarActivity implements
		OnClickListener {

	private RequestQueue mQueue;
	private Map<String, Object> params = new HashMap<String, Object>();

	private RatingBar ratingBar;
	private EditText pingjiaContent;
	private Button submit;

	/**
	 * True from the moment a request is queued until its success or error callback runs; while it
	 * is set, taps on submit are ignored, so the same review cannot be posted twice.
	 */
	private boolean isSubmiting;

	private int position;

	private ProgressDialog dialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pingjia);

		position = super.getIntent().getIntExtra("position", 0);

		ratingBar = (RatingBar) super.findViewById(R.id.ratingBar);
		pingjiaContent = (EditText) super.findViewById(R.id.pingjiaContent);
		submit = (Button) super.findViewById(R.id.submit);

		submit.setOnClickListener(this);
		// 评分最低为1
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Any value below 1 is pushed back up, so dragging the bar to 0 or 0.5 resets it
				// to 1.
				if (rating < 1) {
					ratingBar.setRating(1);
				}
			}
		});

		mQueue = Volley.newRequestQueue(this);
		params.put("tid", super.getIntent().getStringExtra("tid"));
	}

	@Override
	public void onClick(View v) {
		if (submit == v && !isSubmiting) {
			if (pingjiaContent.getText().toString() == null
					|| "".equals(pingjiaContent.getText().toString())) {
				Toast.makeText(this, "评价内容不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			System.out.println("rating=" + ratingBar.getRating());
			params.put("Content", pingjiaContent.getText().toString());
			// Result is sent as the bar's float value, and Content is the text exactly as typed,
			// without trimming.
			params.put("Result", ratingBar.getRating());
			isSubmiting = true;
			dialog = ProgressDialog.show(PingjiaActivity.this, null, "正在提交...",
					false, true);

			mQueue.add(new CustomRequest(Method.POST, "https://api.shop-order.example/order/SetRate",
					AuthUtil.convertAuth(params),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							dialog.dismiss();
							isSubmiting = false;
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.getInt("code") == 1) {
									// The starting intent is reused as the result, with the
									// position extra written back so the caller receives the same
									// value it passed in.
									getIntent().putExtra("position", position);
									setResult(RESULT_OK, getIntent());
									finish();
									Toast.makeText(PingjiaActivity.this,
											"恭喜您，已评价成功。", Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(PingjiaActivity.this,
											obj.getString("msg"),
											Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								// A reply that is not JSON, or has no code field, ends up here;
								// the flag and the dialog were already reset above, so the user
								// can submit again.
								e.printStackTrace();
								Toast.makeText(PingjiaActivity.this,
										"网络异常，请稍候再试！", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							isSubmiting = false;
							dialog.dismiss();
							Toast.makeText(PingjiaActivity.this,
									"网络异常，请稍候再试！", Toast.LENGTH_SHORT).show();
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
