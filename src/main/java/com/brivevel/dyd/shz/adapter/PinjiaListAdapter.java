/*
 * Paged adapter for a shop's reviews that loads the next page when the last row is bound. A load
 * cancels any pending request, shows the footer spinner and posts the caller's params without
 * adding signing; each successful page appends raw JSON objects, bumps currentPage and writes it
 * back as pageIndex. A page shorter than LINESIZE sets finish, which stops auto-loading. A non-1
 * response code changes nothing, and rows read fields with opt getters so missing keys show
 * defaults.
 */
package com.brivevel.dyd.shz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 店铺评价列表，分页加载
 */
public class PinjiaListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Caller-owned map; this adapter writes pageIndex into it after each page.
	 */
	private Map<String, Object> params;
	/**
	 * Rows are kept as the raw JSON objects from the response, read only when bound.
	 */
	private List<JSONObject> all = new ArrayList<JSONObject>();
	private ProgressBar footerProgressbar;
	private Button footerButton;
	private int currentPage = 1;
	/**
	 * Once true, binding the last row no longer starts a load; nothing here resets it.
	 */
	private boolean finish;
	private RequestQueue mQueue;
	private Request<String> request;

	public PinjiaListAdapter(Context context, Map<String, Object> params, ListView listView) {
		this.context = context;
		this.params = params;
		mQueue = Volley.newRequestQueue(context);
		RelativeLayout footerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.index_listview_footer, listView, false);
		footerProgressbar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		footerButton = (Button) footerView.findViewById(R.id.footerButton);
		listView.addFooterView(footerView, null, false);
	}

	public RequestQueue getmQueue() {
		return mQueue;
	}

	/**
	 * 查询评价
	 */
	public void findIndexMendian() {
		if (request != null) {
			// Cancels the pending load so only one page request is in flight.
			request.cancel();
		}
		footerProgressbar.setVisibility(View.VISIBLE);
		footerButton.setVisibility(View.GONE);
		// Params are posted as given, with no auth conversion.
		request = mQueue.add(new CustomRequest(Request.Method.POST, "https://capi.shop.example/shop/PingjiaList", params,
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.getInt("code") == 1) {
						JSONArray arr = obj.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							all.add(arr.getJSONObject(i));
						}
						//返回的数据不够一页
						if (arr.length() < IBaseNetworkUrls.LINESIZE) {
							footerButton.setVisibility(View.VISIBLE);
							footerProgressbar.setVisibility(View.GONE);
							finish = true;
						}
						currentPage++;
						// After page 1 succeeds, pageIndex 2 is stored so the next load fetches
						// page 2.
						params.put("pageIndex", currentPage);
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				footerProgressbar.setVisibility(View.GONE);
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	@Override
	public int getCount() {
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
		ViewHolder cell;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.pinjia_list_item, parent, false);
			cell = new ViewHolder();
			cell.name = (TextView) convertView.findViewById(R.id.name);
			cell.time = (TextView) convertView.findViewById(R.id.time);
			cell.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
			cell.detail = (TextView) convertView.findViewById(R.id.detail);
			convertView.setTag(cell);
		} else {
			cell = (ViewHolder) convertView.getTag();
		}
		JSONObject jobj = all.get(position);
		cell.name.setText(jobj.optString("yhzh"));
		cell.time.setText(jobj.optString("pjsj"));
		// A missing rating gives NaN from optDouble, cast to float.
		cell.ratingBar.setRating((float) jobj.optDouble("pjjg"));
		cell.detail.setText(jobj.optString("pjnr"));
		// Binding the last row starts the next page unless the last page has already arrived.
		if (!finish && position == all.size() - 1) {//滚动到底部
			findIndexMendian();
		}
		return convertView;
	}

	/**
	 * Caches row views in the convertView tag to skip repeated lookups.
	 */
	private static class ViewHolder {
		private TextView name;
		private TextView time;
		private RatingBar ratingBar;
		private TextView detail;
	}
}
