/*
 * Logs the user in with a phone number and an SMS code, collecting a nickname and an optional
 * invite code. The first resend countdown starts as soon as the screen opens. The next button
 * checks that the code and nickname are not empty, then posts them to the token endpoint. On
 * success it saves or updates the member row in SQLite, publishes it through
 * DianyadianApplication, refreshes the drawer and closes. The resend button asks the server for a
 * new login SMS and restarts a 60-second countdown. The countdown is driven by an executor that
 * calls run every second, and mHandler shows the remaining seconds on the main thread.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.model.MemberModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implementing Runnable lets this activity be the task that the countdown executor schedules at a
 * fixed rate.
 */
public class WangjimimaActivity extends BaseBackActionBarActivity implements View.OnClickListener, Runnable {
    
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
    
    /** 邀请码 */
    private EditText yqm;
    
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
    
    /** 昵称 */
    private EditText inputNickName;
    
    /** 提交POST参数 */
    private Map<String, Object> params = new HashMap<String, Object>();
    
    /** 是否正在处理登录 */
    private boolean isLogin;
    
    /** 是否正在处理重新发送验证码 */
    private boolean isResend;
    
    /** SQLite帮助类 */
    private MyDatabaseOpenHelper helper;
    
    /** SQLite操作工具 */
    private MemberSqliteOperate operate;
    
    /** 是否注册 */
    private int isReg;
    
    /** 昵称 */
    private String nickName;
    
    /** 内容3 */
    private LinearLayout content3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.wangjimima);
        helper = new MyDatabaseOpenHelper(this);
        // A writable database is opened once here, and every upsert after login goes through this
        // operate object.
        operate = new MemberSqliteOperate(helper.getWritableDatabase());
        // A missing "isReg" extra defaults to 0, which keeps content3 visible below; only the
        // value 1 hides it.
        isReg = super.getIntent().getIntExtra("isReg", 0);
        phoneNumber = super.getIntent().getStringExtra("phoneNumber");
        // The nickname extra pre-fills the name field; if it is absent, setText(null) leaves the
        // field empty, so the user must type a name before next will submit.
        nickName = super.getIntent().getStringExtra("nickname");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputVerification = (EditText) super.findViewById(R.id.inputVerification);
        // The nickname field has the layout id "password"; the values read from it are sent as the
        // nickname.
        inputNickName = (EditText) super.findViewById(R.id.password);
        tempPoint = (TextView) super.findViewById(R.id.tempPoint);
        resend = (Button) super.findViewById(R.id.resend);
        next = (Button) super.findViewById(R.id.next);
        content3 = (LinearLayout) super.findViewById(R.id.content3);
        yqm = (EditText) super.findViewById(R.id.yqm);
        tempPoint.setText("我们已给你的手机号码" + phoneNumber + "发送量一条验证短信。");
        inputNickName.setText(nickName);
        content3.setVisibility(isReg == 1? View.GONE : View.VISIBLE);
        next.setOnClickListener(this);
        resend.setOnClickListener(this);
        mQueue = Volley.newRequestQueue(this);
        // The countdown starts here at 60 with the button disabled, without a send request. This
        // is why ses is never null once onCreate has run, and why onDestroy can stop it without a
        // null check.
        second = 60;
        resend.setEnabled(false);
        ses = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes after 1 second, and later ones follow every second until
        // handleMessage sees the count drop below zero.
        ses.scheduleAtFixedRate(this, 1, 1, TimeUnit.SECONDS);
    }
    
    @Override
    public void onClick(View v) {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {// 隐藏键盘
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (next == v) {// 下一步
            // isLogin ignores repeated taps until the login reply or error clears it.
            if (!isLogin) {
                // Both fields are trimmed only for the emptiness check; the code is tested first,
                // so with both fields empty only the code message appears.
                if (inputVerification.getText().toString() != null
                        && !"".equals(inputVerification.getText().toString().trim())) {
                    if (inputNickName.getText().toString() != null
                            && !"".equals(inputNickName.getText().toString().trim())) {
                        isLogin = true;
                        progressDialog = ProgressDialog.show(WangjimimaActivity.this, null, "正在请求...", false, true);
                        // params is shared with the resend request, so it is cleared to keep
                        // "mobile" and "type" out of the login body.
                        params.clear();
                        params.put("username", phoneNumber);
                        // The SMS code typed by the user is sent under the "password" key, and the
                        // phone number under "username".
                        params.put("password", inputVerification.getText().toString());
                        params.put("nickname", inputNickName.getText().toString());
                        // serial joins the two static DianyadianApplication values with a comma;
                        // if either has not been set, its place in the string reads "null".
                        params.put("serial", DianyadianApplication.bUserId + ","
                                + DianyadianApplication.channelId);
                        params.put("devicetype", "3");
                        // The invite code is always sent, as an empty string when the field is
                        // blank.
                        params.put("invitecode", yqm.getText().toString());
                        mQueue.add(new CustomRequest(Method.POST, "https://capi.app.example/oauth/tokenNewVersion", 
                                AuthUtil.convertAuth(params), new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    if (obj.getInt("code") == 1) {// 登录成功
                                        // The token is nested one level down, at token.token; if
                                        // either level is missing, an exception jumps to the catch
                                        // block and nothing is saved.
                                        String token = obj.getJSONObject("token").getString("token");
                                        // When isRedirect is set, the screen held in
                                        // DianyadianApplication.mainActivity is finished before
                                        // this one closes.
                                        if (DianyadianApplication.isRedirect) {
                                            DianyadianApplication.mainActivity.finish();
                                        }
                                        MemberModel model = new MemberModel(phoneNumber,
                                               inputNickName.getText().toString(), token, true);
                                        model.setName(inputNickName.getText().toString());
                                        // This is an upsert keyed by user name: an existing row
                                        // for the phone number is updated, otherwise a new one is
                                        // inserted.
                                        if (operate.findByUsername(model.getUserName()) != null) {
                                            operate.update(model);
                                        } else {
                                            operate.insert(model);
                                        }
                                        // The model is read back from the database instead of
                                        // keeping the one built above, so the shared member
                                        // reflects what was stored.
                                        DianyadianApplication.memberModel = operate.findByUsername(model.getUserName());
                                        System.out.println("isLogin="+DianyadianApplication.memberModel.isLogin());
                                        // The drawer's user info is refreshed only after
                                        // memberModel is replaced, and the screen closes after
                                        // that.
                                        MenuDrawerUtil.setUserInfo();
                                        finish();
                                    } else {
                                        // A code other than 1 leaves the screen open and shows the
                                        // server's "msg" in a dialog.
                                        AlertDialog alertDialog = new AlertDialog.Builder(WangjimimaActivity.this)
                                            .setTitle("提示").setMessage(obj.getString("msg"))
                                            .setNegativeButton("确定", null).create();
                                        alertDialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Unlike the error listener, this branch covers replies that
                                    // arrived but could not be parsed or saved, and it still shows
                                    // the network message.
                                    Toast.makeText(WangjimimaActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
                                } finally {
                                    // The finally block releases the guard and closes the dialog
                                    // on every path, including the one where finish has already
                                    // been called.
                                    isLogin = false;
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley calls this when the request fails outright, and no
                                // onResponse follows.
                                isLogin = false;
                                progressDialog.dismiss();
                                Toast.makeText(WangjimimaActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
                            }
                        }));
                    } else {
                        Toast.makeText(this, "用户姓名不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resend == v) {// 重新发送
            // isResend keeps a second SMS request from being sent while one is pending; the
            // disabled button also blocks taps during a countdown.
            if (!isResend) {
                isResend = true;
                progressDialog = ProgressDialog.show(WangjimimaActivity.this, null, "正在请求...", false, true);
                // Clearing removes the login keys, so this body carries only "mobile" and "type".
                params.clear();
                params.put("mobile", phoneNumber);
                params.put("type", "1");
                mQueue.add(new CustomRequest(Method.POST, "https://capi.app.example/User/GetCustomerLoginSMS", 
                        AuthUtil.convertAuth(params), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getInt("code") == 1) {// 发送成功
                                // Example: after a good send, second is 60. Ticks show 59 down to
                                // 0, and the 61st tick takes it to -1 and re-enables the button,
                                // so about 61 seconds pass.
                                second = 60;
                                resend.setEnabled(false);
                                // The previous executor was shut down when its countdown ended,
                                // and a shut-down executor accepts no tasks, so a fresh one is
                                // needed.
                                ses = Executors.newSingleThreadScheduledExecutor();
                                ses.scheduleAtFixedRate(WangjimimaActivity.this, 1, 1, TimeUnit.SECONDS);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(WangjimimaActivity.this)
                                    .setTitle("提示").setMessage(obj.getString("msg"))
                                    .setNegativeButton("确定", null).create();
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(WangjimimaActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(WangjimimaActivity.this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                }));
            }
        }
    }

    @Override
    public void run() {
        // Called on the executor thread, it only posts message 0, leaving all view changes to the
        // handler on the main thread.
        mHandler.obtainMessage(0).sendToTarget();
    }
    
    /**
     * 重新发送倒计时处理器
     */
    private Handler mHandler = new Handler() {

        // The Handler was created during construction on the main thread, so this method runs
        // there and may change the resend button.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The count goes down before it is tested, so the first label shown is one
                    // less than the start value.
                    second--;
                    if (second < 0) {
                        resend.setEnabled(true);
                        resend.setText("重新发送");
                        // shutdownNow ends the periodic task; the stopped executor stays in ses
                        // until a successful resend replaces it.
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
                // Every request matches, so all pending requests in this queue are cancelled, not
                // just one kind.
                return true;
            }
        });
        mQueue.stop();
        // ses was created in onCreate, so it is never null here; shutting down an executor that
        // has already stopped has no further effect.
        ses.shutdownNow();
        super.onDestroy();
    }
}
