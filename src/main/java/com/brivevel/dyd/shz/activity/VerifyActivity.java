/*
 * Shows the screen where the user types the SMS code sent to the phone number passed in the
 * intent, checks it with the server, and offers a button to ask for a new code. Each button tap
 * hides the keyboard, then posts a Volley request. A boolean guard and a progress dialog stay set
 * until the reply or the error arrives. A good code opens SetActivity; a good resend starts a
 * 30-second countdown. In that countdown, a single-thread scheduled executor calls run once a
 * second, and run hands each tick to mHandler, which updates the resend button on the main thread.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The activity is its own Runnable, so the countdown executor can schedule it directly; run only
 * forwards the tick to mHandler.
 */
public class VerifyActivity extends BaseBackActionBarActivity implements View.OnClickListener, Runnable {
    
    /** 请求对列 */
    private RequestQueue mQueue;
    
    /** 软键盘 */
    private InputMethodManager imm;
    
    /** 登录进度对话框 */
    private ProgressDialog progressDialog;
    
    /** 手机号 */
    private String phoneNumber;
    
    /** 输入验证码 */
    private EditText inputVerification;
    
    /** 提示语 */
    private TextView tempPoint;
    
    /** 重新发送验证码 */
    private Button resend;
    
    /** 重新发送秒 */
    private int second;
    
    /** 调用线程池 */
    private ScheduledExecutorService ses;
    
    /** 下一步 */
    private Button next;
    
    /** 提交POST参数 */
    private Map<String, Object> params = new HashMap<String, Object>();
    
    /** 是否正在处理登录 */
    private boolean isLogin;
    
    /** 是否正在处理重新发送验证码 */
    private boolean isResend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.verify);
        // The number comes from the "phoneNumber" extra and is sent with both requests; if the
        // extra is missing it is null, and string concatenation prints "null" in the prompt below.
        phoneNumber = super.getIntent().getStringExtra("phoneNumber");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputVerification = (EditText) super.findViewById(R.id.inputVerification);
        tempPoint = (TextView) super.findViewById(R.id.tempPoint);
        resend = (Button) super.findViewById(R.id.resend);
        next = (Button) super.findViewById(R.id.next);
        tempPoint.setText("我们已给你的手机号码" + phoneNumber + "发送量一条验证短信。");
        next.setOnClickListener(this);
        resend.setOnClickListener(this);
        // The queue belongs to this screen alone and is cancelled and stopped in onDestroy.
        mQueue = Volley.newRequestQueue(this);
    }
    
    @Override
    public void onClick(View v) {
        // The keyboard is hidden only when some view has focus and is attached to a window, so
        // taps with nothing focused skip this step.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {// 隐藏键盘
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (next == v) {// 下一步
            // While a check is in flight, further taps on next do nothing; isLogin is cleared only
            // in the finally block or the error listener.
            if (!isLogin) {
                // Text made only of spaces counts as empty, but when the check passes the
                // untrimmed text is what gets sent.
                if (inputVerification.getText().toString() != null
                        && !"".equals(inputVerification.getText().toString().trim())) {
                    isLogin = true;
                    // The last argument makes the dialog cancelable, so back can close it, yet the
                    // request keeps running and isLogin stays true until it answers.
                    progressDialog = ProgressDialog.show(VerifyActivity.this, null, "正在请求...", false, true);
                    params.put("mobile", phoneNumber);
                    params.put("validate", inputVerification.getText().toString());
                    // Volley delivers both listeners on the main thread, which is why they can
                    // show dialogs and start activities directly.
                    mQueue.add(new CustomRequest(Method.POST, "https://capi.app.example/user/CheckValidate", 
                            AuthUtil.convertAuth(params), new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                // Code 1 means the code was accepted. SetActivity receives the
                                // phone and the code as read from the field when the reply
                                // arrives, and this screen stays open beneath it.
                                if (obj.getInt("code") == 1) {// 验证成功
                                    Intent intent = new Intent(VerifyActivity.this, SetActivity.class);
                                    intent.putExtra("phoneNumber", phoneNumber);
                                    intent.putExtra("code", inputVerification.getText().toString());
                                    startActivity(intent);
                                } else {
                                    // Any other code shows the server's "msg" text in a dialog
                                    // with a single dismiss button.
                                    AlertDialog alertDialog = new AlertDialog.Builder(VerifyActivity.this)
                                        .setTitle("提示").setMessage(obj.getString("msg"))
                                        .setNegativeButton("确定", null).create();
                                    alertDialog.show();
                                }
                            } catch (Exception e) {
                                // A reply that is not JSON, or that lacks "code" or "msg", ends up
                                // here; only a stack trace is printed, so the user just sees the
                                // progress dialog close.
                                e.printStackTrace();
                            } finally {
                                // The finally block runs on every outcome, so the guard is
                                // released and the dialog closed even after a parse failure.
                                isLogin = false;
                                progressDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // HTTP and network failures arrive here instead of onResponse, and
                            // clear the same guard and dialog.
                            isLogin = false;
                            progressDialog.dismiss();
                            Toast.makeText(VerifyActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
                        }
                    }));
                } else {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resend == v) {// 重新发送
            // isResend blocks a second send request while one is pending; it is independent of
            // isLogin, so both requests can be in flight at once.
            if (!isResend) {
                isResend = true;
                progressDialog = ProgressDialog.show(VerifyActivity.this, null, "正在请求...", false, true);
                params.put("mobile", phoneNumber);
                mQueue.add(new CustomRequest(Method.POST, "https://capi.app.example/user/RegisterMobile", 
                        AuthUtil.convertAuth(params), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getInt("code") == 1) {// 发送成功
                                // Example: second starts at 30, and the first tick comes 1 second
                                // later and leaves 29, shown as "重新发送(29)". Tick 30 shows 0, and
                                // tick 31 drops it to -1, which re-enables the button, so the wait
                                // is about 31 seconds.
                                second = 30;
                                resend.setEnabled(false);
                                // A new executor is built for every successful send because the
                                // previous one was stopped with shutdownNow, and a shut-down
                                // executor accepts no new tasks.
                                ses = Executors.newSingleThreadScheduledExecutor();
                                ses.scheduleAtFixedRate(VerifyActivity.this, 1, 1, TimeUnit.SECONDS);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(VerifyActivity.this)
                                    .setTitle("提示").setMessage(obj.getString("msg"))
                                    .setNegativeButton("确定", null).create();
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            isResend = false;
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isResend = false;
                        progressDialog.dismiss();
                        Toast.makeText(VerifyActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                }));
            }
        }
    }

    @Override
    public void run() {
        // This runs on the executor's background thread, where views must not be touched, so it
        // only sends message 0 to the handler.
        mHandler.obtainMessage(0).sendToTarget();
    }
    
    /**
     * 重新发送倒计时处理器
     */
    private Handler mHandler = new Handler() {

        // The no-argument Handler binds to the Looper of the thread that creates it. This field is
        // set while the activity is constructed on the main thread, so this method runs there and
        // may change the button.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The count goes down before the check, so the button shows values from 29
                    // down to 0 and never shows the starting 30.
                    second--;
                    if (second < 0) {
                        resend.setEnabled(true);
                        resend.setText("重新发送");
                        // Stopping the executor ends the ticks; the field keeps its reference,
                        // which onDestroy shuts down again harmlessly.
                        ses.shutdownNow();
                    } else {
                        resend.setText("重新发送(" + second + ")");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops answers still on the way, so no dialog opens on a closed screen.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Returning true for every request makes the filter match the whole queue, not
                // only one tag.
                return true;
            }
        });
        // stop is called after cancelAll, and it halts the queue's cache and network dispatcher
        // threads.
        mQueue.stop();
        // ses stays null until a resend succeeds, so a screen closed before any resend has no
        // executor to stop.
        if (ses != null) {
            ses.shutdownNow();
        }
        super.onDestroy();
    }
}
