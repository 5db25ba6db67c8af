/*
 * Loads shop records page by page and binds them into list rows. findIndexMendian posts the
 * current params, whose pageIndex names the next page, through a Volley queue. Each JSON record
 * becomes an IndexListViewModel appended to all, then currentPage and pageIndex advance and the
 * list redraws. getView starts the next request when it binds the last row and finish is false, so
 * scrolling drives paging. When isRefreshingNetwork is set through setRefreshingNetwork, the next
 * successful response replaces the list instead of extending it. If the first page fails, a reload
 * view goes into the content container, and its button runs the same request again.
 */
package com.brivevel.dyd.shz.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brivevel.dyd.shz.activity.MainActivity;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter is its own click listener only so it can handle the reload button in the
 * network-failed view.
 */
public class IndexListAdapter extends BaseAdapter implements View.OnClickListener{
    

    private ListView listView;
    private PullToRefreshListView prfListView;
    private RelativeLayout footerView;
    private RelativeLayout content;//此视图为主布局容器
    private View networkFailedView;//当网络访问失败时，需要显示的界面，此处为提示用户点击重新加载
    /**
     * Starts at 1 and grows by one after each successful page. A value of 1 therefore means no
     * page has loaded yet, and that is what decides whether a failure shows the reload view.
     */
    private int currentPage=1;
    private ProgressBar footerProgressbar;
    private Button footerButton;
    private Button reloadButton;
    /**
     * Becomes true once a page returns fewer than LINESIZE records, and from then on getView stops
     * asking for more pages. Only setFinish sets it back.
     */
    private boolean finish;
    private List<IndexListViewModel> all;
    private Map<String, Object> params;
    /**
     * The last request queued, kept so that the next findIndexMendian call can cancel it and at
     * most one page request is active at a time.
     */
    private Request<String> request;
    private Activity context;
    private RequestQueue mQueue;
    private boolean isRefreshingNetwork;
    /**
     * Written by the scroll listener and read by AnimateFirstDisplayListener, which only flips an
     * image while the list is at rest.
     */
    private int mScrollState;
    private ImageUtil imageUtil=new ImageUtil();
    private DisplayImageOptions options=ImageUtil.getImageOptions(R.drawable.index_jz2);
    private ImageLoader imageLoader = ImageLoader.getInstance(); //图片加载管理
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public IndexListAdapter(MainActivity context, Map<String, Object> params, ListView listView,PullToRefreshListView prfListView) {
        this.params=params;
        this.context=context;
        this.listView=listView;
        this.prfListView=prfListView;
        all=new ArrayList<IndexListViewModel>();
        // Each adapter builds its own Volley queue, and getmQueue exposes it.
        mQueue=Volley.newRequestQueue(this.context);
        content=(RelativeLayout) context.findViewById(R.id.content);
        // The listView is passed as parent so the footer's layout params resolve, with
        // attachToRoot false because addFooterView attaches it. isSelectable false keeps the
        // footer from reacting to clicks.
        footerView=(RelativeLayout) context.getLayoutInflater().inflate(R.layout.index_listview_footer, listView,false);
        footerProgressbar=(ProgressBar) footerView.findViewById(R.id.progressBar);
        footerButton=(Button) footerView.findViewById(R.id.footerButton);
        listView.addFooterView(footerView,null,false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState=scrollState;
                if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//滚动停止
                    // Rebinds the visible rows once scrolling stops. If the last row is among
                    // them, this can start the next page request.
                    IndexListAdapter.this.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {}
        });
        // Inflated without a parent. It is attached later through content.addView with
        // IBaseNetworkUrls.RLP as its layout params.
        networkFailedView=context.getLayoutInflater().inflate(R.layout.network_failed, null);
        reloadButton=(Button) networkFailedView.findViewById(R.id.failedButton);
        reloadButton.setOnClickListener(this);
    }
    
    public boolean isRefreshingNetwork() {
        return isRefreshingNetwork;
    }
    
    public void setRefreshingNetwork(boolean isRefreshingNetwork) {
        this.isRefreshingNetwork = isRefreshingNetwork;
    }
    
    public Map<String, Object> getParams() {
        return params;
    }
    public List<IndexListViewModel> getAll() {
        return all;
    }
    /**
     * Neither setter touches params: pageIndex is only rewritten after a successful response, so a
     * caller that restarts paging must update params as well.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
    public void setFinish(boolean finish) {
        this.finish = finish;
    }
    
    public ProgressBar getFooterProgressbar() {
        return footerProgressbar;
    }
    
    public Button getFooterButton() {
        return footerButton;
    }
    
    public RequestQueue getmQueue() {
        return mQueue;
    }

    /**
     * 查询主页面门店信息
     */
    public void findIndexMendian(){
        if (request!=null) {
            // Cancelling the old request means a last row bound again during a load restarts the
            // request instead of loading the same page twice.
            request.cancel();
        }
        // Removing a view that is not a child of content does nothing, so this line is harmless
        // when no failure was shown.
        content.removeView(networkFailedView);
        // Resetting to idle here lets the first images of the new page flip even if no scroll
        // event has arrived yet.
        mScrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        // A pull-to-refresh hides the footer spinner. A scroll-driven load shows the spinner and
        // hides the footer button.
        if (isRefreshingNetwork) {
            footerProgressbar.setVisibility(View.GONE);
        }else {
            footerProgressbar.setVisibility(View.VISIBLE);
            footerButton.setVisibility(View.GONE);
        }
        // The params pass through AuthUtil.convertAuth before posting. mQueue.add returns the same
        // request, which is stored so it can be cancelled.
        request=mQueue.add(new CustomRequest(Request.Method.POST, "https://capi.shop-api.example/Shop/List", AuthUtil.convertAuth(params), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                System.out.println(response);
                // This runs before parsing, so the pull header closes and its label updates even
                // when the body is not valid JSON.
                finishRefresh();
                try {
                    JSONObject jobj = new JSONObject(response);
                    int code = jobj.getInt("code");
                    if (code==1) {//返回数据成功
                        if (isRefreshingNetwork) {//下拉刷新
                            // The old rows are cleared only inside a successful response, so a
                            // failed refresh keeps the current list.
                            all.clear();
                        }
                        // Clearing the flag here makes later scroll-driven pages append.
                        isRefreshingNetwork=false;
                        JSONArray array=jobj.getJSONArray("data");
                        // A missing key or a wrong type in any record throws and ends up in the
                        // catch below. Example: if record 3 fails, records 0 to 2 are already in
                        // all, but currentPage is not advanced and notifyDataSetChanged is not
                        // called.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject job=array.getJSONObject(i);
                            IndexListViewModel model=new IndexListViewModel(job.getString("shzh"),
                                    job.getString("shmc"),job.getString("yykssj"),job.getString("yyjssj")
                                    ,job.getString("jl"),job.getDouble("yf"),job.getDouble("meby")
                                    ,job.getString("mmxtp"));
                            model.setGonggao(job.getString("sjgg"));
                            model.setQsje(job.getDouble("qsje"));
                            model.setDdzs(job.getString("ddzs1"));
                            model.setOutRange(job.getInt("outRange"));
                            model.setHpl(job.getString("hpl"));
                            model.setStar(job.getDouble("star"));
                            model.setIsHui(job.getInt("sfxsh"));
                            model.setIsJuan(job.getInt("sfxsq"));
                            model.setYyzt(job.getInt("yyzt"));
                            all.add(model);
                        }
                        //如果返回的数据不够一页
                        if (array.length()<IBaseNetworkUrls.LINESIZE) {
                            footerButton.setVisibility(View.VISIBLE);
                            footerProgressbar.setVisibility(View.GONE);
                            finish=true;
                        }
                        currentPage++;
                        params.put("pageIndex", currentPage);
                        IndexListAdapter.this.notifyDataSetChanged();
                    }else {//服务器未返回数据
                        // The reload view is only shown when no page has loaded yet. A failure on
                        // a later page leaves the footer as it was.
                        if (currentPage==1) {
                            content.addView(networkFailedView, IBaseNetworkUrls.RLP);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the success path, this only closes the pull header and leaves the
                // last-updated label unchanged.
                prfListView.onRefreshComplete();
                if (currentPage==1) {
                    content.addView(networkFailedView, IBaseNetworkUrls.RLP);
                }
                
            }
        }));
    }
    @Override
    public int getCount() {
        // The footer is not counted here, because ListView adds header and footer rows around this
        // adapter itself.
        return all.size();
    }

    @Override
    public Object getItem(int position) {
        return all.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            // Each row is inflated once and its child views are cached in a ViewHolder tag, so a
            // recycled row skips the findViewById calls.
            convertView=context.getLayoutInflater().inflate(R.layout.index_list_item2, parent, false);
            ViewHolder cell=new ViewHolder();
            cell.img=(ImageView) convertView.findViewById(R.id.img);
            cell.name=(TextView) convertView.findViewById(R.id.name);
            cell.yingyeshijian=(TextView) convertView.findViewById(R.id.yingyeshijian);
            cell.juli=(TextView) convertView.findViewById(R.id.juli);
            cell.qsje=(TextView) convertView.findViewById(R.id.qsje);
            cell.hp=(TextView) convertView.findViewById(R.id.hp);
            cell.ordersNum=(TextView) convertView.findViewById(R.id.ordersNum);
            cell.ratingBar=(RatingBar) convertView.findViewById(R.id.ratingBar);
            cell.ratingLayout=(LinearLayout) convertView.findViewById(R.id.ratingLayout);
            cell.ztyyTextView=(TextView) convertView.findViewById(R.id.ztyyTextView);
            cell.mengbanImg=(ImageView) convertView.findViewById(R.id.mengbanImg);
            
            cell.ticket_ico=(ImageView) convertView.findViewById(R.id.ticket_ico);
            cell.sale_ico=(ImageView) convertView.findViewById(R.id.sale_img);
            convertView.setTag(cell);
        }
        ViewHolder cell=(ViewHolder) convertView.getTag();
        IndexListViewModel model=all.get(position);
        // Every rebind asks ImageLoader for the icon again. AnimateFirstDisplayListener decides
        // whether it flips.
        imageLoader.displayImage(model.getIconUrl(), cell.img, options, animateFirstListener);//设置图标
        cell.mengbanImg.setVisibility(model.getOutRange()==0?View.VISIBLE:View.GONE);//是否有不在配送范围蒙版
        cell.name.setText(model.getName());//设置标题
        cell.yingyeshijian.setText("时间: "+model.getStartTime()+"~"+model.getEndTime());//设置营业时间
        cell.ordersNum.setText(model.getDdzs());//设置订单数量
        cell.juli.setText(model.getJuli());//设置距离
        // The amount is formatted with two decimals, so a qsje of 15.5 shows as ¥15.50 followed by
        // the suffix.
        cell.qsje.setText(String.format("¥%.2f起送", model.getQsje()));//设置起送金额
        cell.hp.setText(model.getHpl()+"好评");//设置好评率
        cell.ratingBar.setRating((float) model.getStar());//设置星星数量
        cell.ticket_ico.setVisibility(model.getIsJuan()==1?View.VISIBLE:View.GONE);//是否显示优惠券图标
        cell.sale_ico.setVisibility(model.getIsHui()==1?View.VISIBLE:View.GONE);//是否显示优惠活动图标
        if (model.getYyzt()==0) {//营业中
            cell.ratingLayout.setVisibility(View.VISIBLE);
            cell.ztyyTextView.setVisibility(View.GONE);
        }else {
            cell.ratingLayout.setVisibility(View.GONE);
            cell.ztyyTextView.setVisibility(View.VISIBLE);
        }
        // Binding the last loaded row starts the next page. Because findIndexMendian cancels any
        // pending request, repeated binds of that row restart the load rather than stacking
        // requests.
        if (!finish&&position==all.size()-1) {//滚动到底部
            findIndexMendian();
        }
        return convertView;
    }
    private static class ViewHolder{
        private ImageView img;
        private TextView name;
        private TextView yingyeshijian;
        private TextView ordersNum;
        private TextView qsje;
        private TextView juli;
        private TextView hp;
        private RatingBar ratingBar;
        private LinearLayout ratingLayout;
        private TextView ztyyTextView;
        private ImageView mengbanImg;
        private ImageView ticket_ico,sale_ico;
    }
    
    @Override
    public void onClick(View v) {
        // Only reloadButton is registered with this listener. The reload view is removed before
        // the request is made again.
        if (reloadButton==v) {
            content.removeView(networkFailedView);
            findIndexMendian();
        }
        
    }
    
    /**
     * 修改pulltorefreshlistview头内容
     */
    private void finishRefresh(){
        // A new formatter is built on each call, and the label uses the device's current local
        // time.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        prfListView.getLoadingLayoutProxy().setLastUpdatedLabel("上一次更新: "+sdf.format(new Date()));
        prfListView.onRefreshComplete();
    }
    /**
     * 给listview item中的imageview添加翻转动画效果
     */
    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Holds every image URI that has finished loading at least once. contains scans the whole
		 * queue.
		 */
		private ConcurrentLinkedQueue<String> displayedImages = new ConcurrentLinkedQueue<String>();

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A load that ends without a bitmap is neither animated nor recorded, so a later
            // successful load still counts as the first.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
				    //图片首次显示且列表静止时执行翻转动画
					if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						imageUtil.animFlip(imageView);
					}
                    // The URI is recorded even when scrolling prevented the flip, so that image
                    // never animates afterwards.
                    displayedImages.offer(imageUri);
                }
            }
        }
    }
    
}
