/*
 * Shows the current user's cash coupons in a list inside a menu drawer screen. onCreate sets up
 * the list with a loading footer, then makes one POST request whose reply is parsed into models
 * appended to the adapter's backing list. An empty result adds an empty-state view. A reply code
 * other than 1 sends the user to login and shows the failure view. Parse or network errors show
 * the failure view too, and its reload button requests again. Closing with back also destroys the
 * shared ImageLoader.
 */
package com.brivevel.dyd.shz.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.adapter.XianjinquanListAdapter;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.XianjinquanModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.LoginUtil;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 现金券列表界面
 *
 */
public class XianjinquanListActivity extends ActionBarActivity implements View.OnClickListener {
    
    /** 现金券列表 */
    private ListView listView;
    
    /** 现金券所有数据(用作临时保存网络请求数据) */
    private List<XianjinquanModel> all = new ArrayList<XianjinquanModel>();
    
    /** 现金券列表数据适配器 */
    private XianjinquanListAdapter adapter;
    
    /** 现金券列表数据适配器底部View */
    private RelativeLayout footerView;

    /** 网络连接异常 */
    private View networkFailedView;

    /** 重新加载按钮 */
    private Button reloadButton;
    
    /** 是否已按过返回键 */
    private boolean exitFlag;
    
    /** 请求对列 */
    private RequestQueue mQueue;
    
    /** 请求POST参数 */
    private Map<String, Object> params = new HashMap<String, Object>();

    /** 主体内容 */
    private RelativeLayout content;
    
    /** 空View */
    private View emptyView;
    
    /** 菜单 */
    private MenuDrawer mDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer helper inflates the coupon layout itself, which is why the views below are
        // found without calling setContentView here.
        mDrawer = new MenuDrawerUtil(this).getInstance(R.layout.xianjinquan_list, 2);
        listView = (ListView) super.findViewById(R.id.listView);
        content = (RelativeLayout) super.findViewById(R.id.content);
        footerView = (RelativeLayout) super.getLayoutInflater().inflate(R.layout.index_listview_footer, null);
        networkFailedView = super.getLayoutInflater().inflate(R.layout.network_failed, null);
        reloadButton = (Button) networkFailedView.findViewById(R.id.failedButton);
        reloadButton.setOnClickListener(this);
        emptyView = super.getLayoutInflater().inflate(R.layout.empty_view, listView, false);
        ((TextView) emptyView.findViewById(R.id.emptyTextView)).setText("暂无相关现金券");
        // The footer is added as not selectable and acts as the loading row; only a successful
        // parse removes it.
        listView.addFooterView(footerView, null, false);
        adapter = new XianjinquanListAdapter(this, all);
        listView.setAdapter(adapter);
        mQueue = Volley.newRequestQueue(this);
        // typeValue is fixed at "1" and goes with every fetch, including reloads; the body is
        // built by AuthUtil.convertAuth2, which also receives this activity.
        params.put("typeValue", "1");
        findXianjinquan();
    }
    
    /**
     * 请求网络获取现金券列表数据
     */
    private void findXianjinquan() {
        mQueue.add(new CustomRequest(Method.POST, "https://capi.app.example/Coupons/fGetCouponsForUser", 
                AuthUtil.convertAuth2(params, this), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Any code other than 1 calls LoginUtil.gotoLogin2 and shows the failure view,
                    // and the return leaves the loading footer in place.
                    if (!(obj.getInt("code") == 1)) {
                        LoginUtil.gotoLogin2(XianjinquanListActivity.this);
                        content.addView(networkFailedView, IBaseNetworkUrls.RLP);
                        return;
                    }
                    JSONArray arr = obj.getJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jobj = arr.getJSONObject(i);
                        // Each entry must have yhqbh, je, yxjssj and sfyx with the right types;
                        // one bad entry throws, and the catch then drops every model added so far.
                        XianjinquanModel model = new XianjinquanModel(jobj.getString("yhqbh"),
                                jobj.getDouble("je"), jobj.getString("yxjssj"), jobj.getInt("sfyx"));
                        all.add(model);
                    }
                    // With an empty array the list stays empty, and the empty view is laid over
                    // the content using IBaseNetworkUrls.RLP.
                    if (arr.length() == 0) {
                        content.addView(emptyView, IBaseNetworkUrls.RLP);
                    }
                    listView.removeFooterView(footerView);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the list and notifying the adapter means a half-parsed reply never
                    // stays on screen.
                    all.clear();
                    adapter.notifyDataSetChanged();
                    content.addView(networkFailedView, IBaseNetworkUrls.RLP);
                }
            }
            
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures only show the failure view; the list and footer stay
                // as they were.
                content.addView(networkFailedView, IBaseNetworkUrls.RLP);
            }
            
        }));
    }

    @Override
    public void onClick(View v) {
        if (reloadButton == v) {// 重新加载
            // The failure view is removed before a new fetch, so that fetch can add it again if it
            // fails too.
            content.removeView(networkFailedView);
            findXianjinquan();
        }
    }
    
    @Override
    protected void onDestroy() { // 销毁
        mQueue.stop();
        // The ImageLoader memory cache is cleared every time this screen is destroyed.
        ImageLoader.getInstance().clearMemoryCache();
        super.onDestroy();
        // The whole ImageLoader is destroyed only when the screen closes through the back key,
        // which sets exitFlag.
        if (exitFlag) {
            ImageLoader.getInstance().destroy();
        }
    }
    
    @Override
    public void onBackPressed() { // 点击返回退出
        exitFlag = true;
        super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens or closes the drawer, and the item is still passed to the
                // superclass afterwards.
                mDrawer.toggleMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
