/*
 * Shows a paged list of shop goods and fetches more pages as the user reaches the end. The
 * constructor adds a footer with a spinner and a button, installs a scroll listener and posts the
 * first request. Each successful response appends parsed goods to the shared list, advances the
 * page number stored in the request parameters, and refreshes the list. getView picks one of two
 * row layouts by the item's promotion flag, and binding the last row starts the next fetch. This
 * continues until a short page or a parse failure sets the finished flag.
 */
package com.brivevel.dyd.shz.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brivevel.dyd.shz.activity.MendianActivity;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.MendianShopListModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;
import com.brivevel.dyd.shz.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class MendianShopListAdapter extends BaseAdapter {

	/**
	 * Goods in load order. getAll exposes this same list, so callers can clear it in place before
	 * a reload.
	 */
	private List<MendianShopListModel> all;
	private MendianActivity context;
	private RelativeLayout footerView;
	private ListView listView;
	/**
	 * Page number for the next request after the current one. It starts at 1, is incremented after
	 * each successful page, and is copied into params under "pageIndex".
	 */
	private int currentPage = 1;
	private ProgressBar footerProgressbar;
	private Button footerButton;
	/**
	 * While true, getView stops asking for more pages. It is set by a short page or a parse error,
	 * and cleared only through setFinish.
	 */
	private boolean finish;
	private RequestQueue mQueue;
	/**
	 * The last queued request, kept so that a new fetch can cancel it first.
	 */
	private Request<String> request;
	private ImageUtil imageUtil = new ImageUtil();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Request body, mutated in place so that each call sends the next page index.
	 */
	private Map<String, Object> params;
	private DisplayImageOptions options = ImageUtil
			.getImageOptions(R.drawable.pic_jz_300);
	/**
	 * Latest scroll state reported by the list. The image listener animates only while this is
	 * idle.
	 */
	private int mScrollState;

	/**
	 * Flips an image in only the first time its URI finishes loading, and only while the list is
	 * idle. The queue remembers URIs already seen, so recycled rows that reload the same image do
	 * not animate again. A URI first loaded during a scroll is still recorded, so it never
	 * animates.
	 */
	private ImageLoadingListener animateFirstListener = new SimpleImageLoadingListener() {

		private final ConcurrentLinkedQueue<String> displayedImages = new ConcurrentLinkedQueue<String>();

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains on a ConcurrentLinkedQueue scans linearly, so each check costs more as
				// distinct images accumulate.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						imageUtil.animFlip(imageView);
					}
					displayedImages.offer(imageUri);
				}
			}
		}
	};

	public Map<String, Object> getParams() {
		return params;
	}

	public List<MendianShopListModel> getAll() {
		return all;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public RequestQueue getmQueue() {
		return mQueue;
	}

	/**
	 * Starts loading the first page immediately, so params must already hold the full query,
	 * including the starting page index.
	 */
	public MendianShopListAdapter(MendianActivity context,
			Map<String, Object> params, ListView listView, RequestQueue mQueue) {
		this.params = params;
		this.context = context;
		this.listView = listView;
		all = new ArrayList<MendianShopListModel>();
		this.mQueue = mQueue;
		footerView = (RelativeLayout) context.getLayoutInflater().inflate(
				R.layout.mendian_shop_listview_footer, listView, false);
		footerProgressbar = (ProgressBar) footerView
				.findViewById(R.id.progressBar);
		footerButton = (Button) footerView.findViewById(R.id.footerButton);
		// The footer is added with no data and as non-selectable.
		listView.addFooterView(footerView, null, false);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				// When scrolling stops, the list is refreshed so visible rows rebind and their
				// images can run the idle-only animation.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		findIndexMendian();
	}

	/**
	 * Cancels any pending request so at most one page fetch is outstanding. It then shows the
	 * spinner and posts params after AuthUtil.convertAuth. Repeated calls, for example when the
	 * last row is rebound, replace the pending request instead of stacking duplicates.
	 */
	public void findIndexMendian() {
		if (request != null)
			request.cancel();
		// Forced to idle so that images for the new page can animate even if the last reported
		// state was a fling.
		mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		footerProgressbar.setVisibility(View.VISIBLE);
		footerButton.setVisibility(View.GONE);
		request = mQueue.add(new CustomRequest(
				Request.Method.POST,
				"https://capi.shop.example/goods/list",
				AuthUtil.convertAuth(params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						System.out.println("arg0=" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							// Only code 1 counts as success. Any other code leaves the list, the
							// page number and the finished flag unchanged, and the spinner stays
							// visible.
							if (obj.getInt("code") == 1) {
								JSONArray arr = obj.getJSONArray("data");
								for (int i = 0; i < arr.length(); i++) {
									JSONObject jobj = arr.getJSONObject(i);
									MendianShopListModel model = new MendianShopListModel(
											jobj.getString("sptm"), jobj
													.getString("sptp"), jobj
													.getString("spmc"), jobj
													.getString("ggxh"), (float) jobj
													.getDouble("lsj"), jobj
													.getString("jldw"));
									model.setIsActivity(jobj
											.getInt("isActivity"));
									model.setMrxgsl(jobj.getInt("mrxgsl"));
									model.setOldPrice(jobj
											.getDouble("original_lsj"));
									model.setHdxh(jobj.getInt("hdxh"));
									// reuse the cart's instance so quantities stay in sync
									if (context.getAllShopcars().contains(model)) {
										all.add(context.getAllShopcars().get(
												context.getAllShopcars()
														.indexOf(model)));
									} else {
										all.add(model);
									}
								}
								// a short page means there is nothing more to load
								if (arr.length() < IBaseNetworkUrls.LINESIZE) {
									footerButton.setVisibility(View.VISIBLE);
									footerProgressbar.setVisibility(View.GONE);
									finish = true;
								}
								// The page still advances on the final short page. finish stops
								// any further fetch.
								currentPage++;
								params.put("pageIndex", currentPage);
								notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
							footerButton.setVisibility(View.VISIBLE);
							footerProgressbar.setVisibility(View.GONE);
							finish = true;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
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
		MendianShopListModel model = all.get(position);
		// Items with isActivity 1 use the layout that also shows the original price. Every other
		// value uses the plain layout.
		if (model.getIsActivity() == 1) {
			ViewHolderTehui cell = null;
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.mendian_tehui_shop_list_item, parent, false);
				cell = new ViewHolderTehui();
				cell.img = (ImageView) convertView.findViewById(R.id.img);
				cell.name = (TextView) convertView.findViewById(R.id.name);
				cell.guige = (TextView) convertView.findViewById(R.id.guige);
				cell.price = (TextView) convertView.findViewById(R.id.price);
				cell.oldPrice = (TextView) convertView
						.findViewById(R.id.oldPrice);
				cell.biaozhiImg = (ImageView) convertView
						.findViewById(R.id.biaozhiImg);
				convertView.setTag(cell);
			} else {
				if (cell instanceof ViewHolderTehui) {
					cell = (ViewHolderTehui) convertView.getTag();
				} else {
					convertView = context.getLayoutInflater().inflate(
							R.layout.mendian_tehui_shop_list_item, parent,
							false);
					cell = new ViewHolderTehui();
					cell.img = (ImageView) convertView.findViewById(R.id.img);
					cell.name = (TextView) convertView.findViewById(R.id.name);
					cell.guige = (TextView) convertView
							.findViewById(R.id.guige);
					cell.price = (TextView) convertView
							.findViewById(R.id.price);
					cell.oldPrice = (TextView) convertView
							.findViewById(R.id.oldPrice);
					cell.biaozhiImg = (ImageView) convertView
							.findViewById(R.id.biaozhiImg);
					convertView.setTag(cell);
				}
			}

			ImageLoader.getInstance().displayImage(model.getIconUrl(),
					cell.img, options, animateFirstListener);
			cell.name.setText(model.getName());
			cell.guige.setText(model.getGuige());
			// Prices are shown with two decimals, so 12.5 displays as ¥12.50.
			cell.price.setText(String.format("¥%.2f", model.getPrice()));
			cell.oldPrice
					.setText(String.format("¥%.2f", model.getOldPrice()));
			// In this branch isActivity is 1, so the badge is always visible here.
			cell.biaozhiImg.setVisibility(model.getIsActivity() == 0 ? View.GONE
					: View.VISIBLE);

		} else {
			ViewHolder cell = null;
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.mendian_shop_list_item, parent, false);
				cell = new ViewHolder();
				cell.img = (ImageView) convertView.findViewById(R.id.img);
				cell.name = (TextView) convertView.findViewById(R.id.name);
				cell.guige = (TextView) convertView.findViewById(R.id.guige);
				cell.price = (TextView) convertView.findViewById(R.id.price);
				cell.biaozhiImg = (ImageView) convertView
						.findViewById(R.id.biaozhiImg);
				convertView.setTag(cell);
			} else {
				if (cell instanceof ViewHolder) {
					cell = (ViewHolder) convertView.getTag();
				} else {
					convertView = context.getLayoutInflater().inflate(
							R.layout.mendian_shop_list_item, parent, false);
					cell = new ViewHolder();
					cell.img = (ImageView) convertView.findViewById(R.id.img);
					cell.name = (TextView) convertView.findViewById(R.id.name);
					cell.guige = (TextView) convertView
							.findViewById(R.id.guige);
					cell.price = (TextView) convertView
							.findViewById(R.id.price);
					cell.biaozhiImg = (ImageView) convertView
							.findViewById(R.id.biaozhiImg);
					convertView.setTag(cell);
				}
			}
			imageLoader.displayImage(model.getIconUrl(), cell.img, options,
					animateFirstListener);
			cell.name.setText(model.getName());
			cell.guige.setText(model.getGuige());
			cell.price.setText(String.format("¥%.2f", model.getPrice()));
			// Here isActivity is anything but 1, so the badge shows for every value except 0.
			cell.biaozhiImg.setVisibility(model.getIsActivity() == 0 ? View.GONE
					: View.VISIBLE);
		}
		// load the next page when the last row is shown
		if (!finish && position == all.size() - 1) {
			findIndexMendian();
		}
		return convertView;
	}

	/**
	 * Caches the plain row's child views so they are looked up once per inflated row.
	 */
	private static class ViewHolder {
		private ImageView img;
		private TextView name;
		private TextView guige;
		private TextView price;
		private ImageView biaozhiImg;
	}

	/**
	 * Same as ViewHolder, plus the original-price text used by promotional rows.
	 */
	private static class ViewHolderTehui {
		private ImageView img;
		private TextView name;
		private TextView guige;
		private TextView price;
		private TextView oldPrice;
		private ImageView biaozhiImg;
	}
}
