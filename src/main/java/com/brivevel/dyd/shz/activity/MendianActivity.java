/*
 * Shows one store's ordering screen, with a category list, a product list and a cart. onCreate
 * reads the store model from the intent and posts two requests through one Volley queue:
 * findInitInfo for store details and findCategory for the top-level and child categories. Tapping
 * a top-level category expands or collapses its children in place, and tapping a leaf reloads
 * products for it. Product taps add to or increment the cart, cart taps decrement it, and
 * calculateTotalPrice writes the total as "¥x.xx" text that checkout later parses back. Checkout
 * checks the minimum amount and business hours before launching OrderConfirmActivity.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.brivevel.dyd.shz.adapter.MendianCategoryListAdapter;
import com.brivevel.dyd.shz.adapter.MendianShopListAdapter;
import com.brivevel.dyd.shz.adapter.MendianShopcarAdapter;
import com.brivevel.dyd.shz.base.IBaseNetworkUrls;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.brivevel.dyd.shz.model.MendianCategoryListModel;
import com.brivevel.dyd.shz.model.MendianShopListModel;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类型：门店点餐界面
 */
public class MendianActivity extends ActionBarActivity implements 
	View.OnClickListener, AdapterView.OnItemClickListener {	
	
	/**
	 * Store model from the intent extra "mendianModel"; every request reads its shop id, and
	 * findInitInfo overwrites its price, hours and status fields.
	 */
	private IndexListViewModel mendianModel;	
	/**
	 * Index in allCategory of the currently selected row, -1 when none; child rows are inserted
	 * and removed, so it is bounds-checked before use.
	 */
	private int lastPosition=-1;	
	
	private EditText searchEditText;
	private Dialog searchDialog;
	private String keyword;
	
	private Button closeGonggao;
	private TextView gonggaoInfo;
	private TextView peisongInfo;
	private TextView totalPrice;	
	private RelativeLayout tempGonggao;
	private RelativeLayout tempJiesuan;
	private View categoryFooterView;
	private Button categoryFooterButton;
	
	private ListView categoryListView;
	private MendianCategoryListAdapter categoryAdapter;
	/**
	 * Holds only shopid and is re-sent on each findCategory retry.
	 */
	private Map<String,Object> categoryParams=new HashMap<String,Object>();
	/**
	 * Category id sent as "categoryid" for product loads; set to null by a search so results are
	 * not limited to a category.
	 */
	private String lastCid;
	/**
	 * Adapter's backing list: all top-level rows, plus the child rows of at most one expanded
	 * parent placed directly after it.
	 */
	private List<MendianCategoryListModel> allCategory=new ArrayList<MendianCategoryListModel>();					
	/**
	 * Every child category parsed from "two"; never shown directly, since expanding copies
	 * matching entries into allCategory.
	 */
	private List<MendianCategoryListModel> allSecondCategory=new ArrayList<MendianCategoryListModel>();
	
	private ListView shopListView;
	private MendianShopListAdapter shopAdapter;
	/**
	 * Handed to MendianShopListAdapter; this activity edits pageIndex, keyword and categoryid in
	 * it before each fresh load.
	 */
	private Map<String, Object> shopParams = new HashMap<String, Object>();
	/**
	 * One queue for the activity, also passed to the product adapter; stopped in onDestroy.
	 */
	private RequestQueue mQueue;
	
	/**
	 * Last click-log request, kept so that a new tap can cancel one still pending.
	 */
	private Request<String> requestCount;
	
	private ListView shopcarListView;
	private MendianShopcarAdapter shopcarAdapter;
	
	/**
	 * Position of the expanded parent in allCategory, -1 when nothing is expanded;
	 * selectedSecondeCounts counts the child rows inserted for it.
	 */
	private int selectedIndex=-1;
	private int selectedSecondeCounts=0;
	
	/**
	 * Returns the live cart list itself, not a copy.
	 */
	public List<MendianShopListModel> getAllShopcars() {
		return allShopcars;
	}
	/**
	 * Each product appears once, and its amount lives in the model's quantity; membership is
	 * tested with contains, so duplicate detection follows the model's equals.
	 */
	private List<MendianShopListModel> allShopcars = new ArrayList<MendianShopListModel>();//购物车列表
	private ReentrantLock lock = new ReentrantLock();//可重入锁
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.mendian);
		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//获取首页的门店列表使用的model
		mendianModel=(IndexListViewModel)super.getIntent().getSerializableExtra("mendianModel");
		// The title comes from the intent model first; findInitInfo replaces it with the server's
		// store name.
		super.getSupportActionBar().setTitle(mendianModel.getName());				
		// Publishes this instance through a static field of the application class.
		DianyadianApplication.mendianActivity=this;
		
		tempGonggao=(RelativeLayout)super.findViewById(R.id.tempGonggao);
		gonggaoInfo=(TextView)super.findViewById(R.id.gonggaoInfo);
		closeGonggao=(Button)super.findViewById(R.id.closeGonggao);
		closeGonggao.setOnClickListener(this);
		
		tempJiesuan=(RelativeLayout)super.findViewById(R.id.tempJiesuan);
		peisongInfo=(TextView)super.findViewById(R.id.peisongInfo);
		totalPrice=(TextView)super.findViewById(R.id.totalPrice);
		tempJiesuan.setOnClickListener(this);		
		// Shows the intent's minimum amount at once; findInitInfo and calculateTotalPrice rewrite
		// this label later.
		peisongInfo.setText(String.format("起送：%.2f",mendianModel.getQsje()));
		
		// The notice bar is hidden when the notice is null or only whitespace.
		if(mendianModel.getGonggao()==null||"".equals(mendianModel.getGonggao().trim())) {
			tempGonggao.setVisibility(View.GONE);
		}else {
			gonggaoInfo.setText(mendianModel.getGonggao());
			tempGonggao.setVisibility(View.VISIBLE);
		}
				
		//本页面的listview
		categoryListView=(ListView)super.findViewById(R.id.categoryListView);
		//商品列表
		shopListView=(ListView)super.findViewById(R.id.shopListView);
		//购物车列表
		shopcarListView=(ListView)super.findViewById(R.id.shopcarListView);
		//分类商品
		categoryListView.setOnItemClickListener(this);	
		//分类加载失败时的重试按钮
		categoryFooterView=super.getLayoutInflater().inflate(R.layout.mendian_category_listview_footer, null, false);
		categoryFooterButton=(Button)categoryFooterView.findViewById(R.id.footerButton);
		categoryFooterButton.setOnClickListener(this);
		// Added as non-selectable so the retry footer never reaches onItemClick as a category row.
		categoryListView.addFooterView(categoryFooterView, null, false);
		categoryAdapter=new MendianCategoryListAdapter(this,allCategory);
		categoryListView.setAdapter(categoryAdapter);		
		// The category request needs only the shop id.
		categoryParams.put("shopid", mendianModel.getMid());
			
		//商品
		mQueue = Volley.newRequestQueue(this);
		shopParams.put("shopid", mendianModel.getMid());
		shopParams.put("pageSize", IBaseNetworkUrls.LINESIZE);
		// Product paging starts at page 1 with LINESIZE rows per page; search and category changes
		// reset it to 1.
		shopParams.put("pageIndex", 1);
		
		shopAdapter = new MendianShopListAdapter(this, shopParams,shopListView,mQueue);		
		shopListView.setAdapter(shopAdapter);
		shopListView.setOnItemClickListener(this);		
		
		//购物车商品
		shopcarAdapter=new MendianShopcarAdapter(this,allShopcars);
		shopcarListView.setAdapter(shopcarAdapter);
		shopcarListView.setOnItemClickListener(this);
		
		// Both requests run in parallel, and their responses may arrive in either order.
		findCategory();
		findInitInfo();
	}
	
	/**
	 * Posts shopid, and when code is 1 copies the discount threshold, minimum amount, hours,
	 * status, name and notice from "data" into the model and the views. The error listener is
	 * null, so on failure or another code the model keeps the intent's values. The assignments run
	 * in order, so a missing key stops every later one, which checkout and calculateTotalPrice
	 * then see.
	 */
	private void findInitInfo() {
		Map<String, Object> mParams = new HashMap<String, Object>();
		mParams.put("shopid", mendianModel.getMid());		
		CustomRequest customRequest = new CustomRequest(
				Request.Method.POST, "https://capi.shop.example/shop/get",
				AuthUtil.convertAuth(mParams),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
							JSONObject obj = new JSONObject(arg0);
							// Any code other than 1 leaves the screen unchanged.
							if (obj.getInt("code") == 1) {
								JSONObject jobj=obj.getJSONObject("data");
								//优惠价
								mendianModel.setYouhuiPrice(jobj.getDouble("meby"));
								//起价金额
								mendianModel.setQsje(jobj.getDouble("qsje"));
								//营业时间与状态（从搜索、历史或推送进店时模型里没有）
								mendianModel.setStartTime(jobj.getString("yykssj"));
								mendianModel.setEndTime(jobj.getString("yyjssj"));
								mendianModel.setYyzt(jobj.getInt("yyzt"));
								peisongInfo.setText(String.format("起送：%.2f",mendianModel.getQsje()));
								//店名
								getSupportActionBar().setTitle(jobj.getString("shmc")); 
								//公告
								String str=jobj.getString("sjgg");
								// Only a non-blank notice replaces the text; visibility is not
								// touched, so a bar hidden in onCreate stays hidden.
								if(str!=null&&!"".equals(str.trim())) {
									gonggaoInfo.setText(str);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, null);			
				mQueue.add(customRequest);
	}
	
	/**
	 * Hides the retry button, then posts for categories. On success the "one" array becomes
	 * top-level rows and "two" becomes child entries keyed by sjlmxh, and the footer is removed. A
	 * network error shows the retry button instead. Parsed rows are appended without clearing, and
	 * a parse failure also removes the footer, leaving no retry.
	 */
	private void findCategory() {
		categoryFooterButton.setVisibility(View.GONE);
		CustomRequest customRequest = new CustomRequest(
				Request.Method.POST,
				"https://capi.shop.example/goods/CategoryVersion",
				AuthUtil.convertAuth(categoryParams),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						System.out.println("str=" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							JSONArray arr=obj.getJSONObject("data").getJSONArray("one");
							JSONObject jobj;
							// Top-level rows are flagged as tree rows, which onItemClick uses to
							// expand instead of loading products.
							for(int i=0;i<arr.length();i++) {
								jobj=arr.getJSONObject(i);
								MendianCategoryListModel model=new MendianCategoryListModel(jobj.getString("lmmc"), jobj.getString("lmxh"));
								model.setCategoryTree(true);
								model.setLmtpmc(jobj.getString("lmtpmc"));
								allCategory.add(model);
							}							
							// Child rows keep their parent id so that findByParentCidToCategory
							// can match them on expand.
							arr=obj.getJSONObject("data").getJSONArray("two");
							for(int i=0;i<arr.length();i++) {
								jobj=arr.getJSONObject(i);
								MendianCategoryListModel model=new MendianCategoryListModel(jobj.getString("lmmc"), jobj.getString("lmxh"));
								model.setCategoryTree(false);
								model.setParentCid(jobj.getString("sjlmxh"));
								allSecondCategory.add(model);
							}							
							//移除底部的控件
							categoryListView.removeFooterView(categoryFooterView);
							categoryAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
							//移除底部的控件
							categoryListView.removeFooterView(categoryFooterView);
						}
					}

				}, new Response.ErrorListener() {					
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// The retry button calls findCategory again through onClick.
						categoryFooterButton.setVisibility(View.VISIBLE);
					}
				});
		mQueue.add(customRequest);				
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mendian_menu, menu);
		return true;
	}
	
	/**
	 * Up goes through the cart check, ckmd opens store details, and sssp shows the search dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home://返回
			checkShopcarReturnBack();	
			break;
			
		case R.id.ckmd://查看店铺信息
			Intent detailIntent = new Intent(this, ShopDetailActivity.class);
			detailIntent.putExtra("shopid", mendianModel.getMid());
			detailIntent.putExtra("name", mendianModel.getName());
			super.startActivity(detailIntent);
			break;			
		case R.id.sssp://搜索商品
			// 搜索
			if (searchDialog == null) {
				View tempView = super.getLayoutInflater().inflate(
						R.layout.mendian_dialog_search, null);
				searchEditText=(EditText)tempView.findViewById(R.id.searchEditText);
				searchDialog = new AlertDialog.Builder(this)
						.setTitle("搜索")
						.setMessage("请输入商品关键字以进行搜索")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming empties the product list, restarts at page 1,
										// stores the keyword and sets categoryid to null before
										// reloading.
										dialog.dismiss();
										shopAdapter.getAll().clear();
										shopAdapter.notifyDataSetChanged();
										// 重置
										shopAdapter.setCurrentPage(1);
										shopAdapter.setFinish(false);
										shopParams.put("pageIndex", 1);
										// 查询条件
										keyword = searchEditText.getText()
												.toString();
										shopParams.put("keyword", keyword);
										// 置空lastCid
										lastCid = null;
										shopParams.put("categoryid", lastCid);
										shopAdapter.findIndexMendian();
									}
								}).setNegativeButton("取消", null).setView(tempView).create();
				
				// Opens the soft keyboard together with the dialog.
				searchDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			searchDialog.show();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Leaving discards the cart, so a non-empty cart asks first; an empty one finishes at once.
	 */
	private void checkShopcarReturnBack() {
		// 购物车中有商品时先确认再返回
		if (allShopcars.size() > 0) {
			Dialog tempDialog = new AlertDialog.Builder(MendianActivity.this)
				.setTitle("提示")
				.setMessage("购物车中有商品，返回将清除，是否继续？")
				.setNegativeButton("取消",null)
				.setPositiveButton(
						"继续返回",	new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();	
							}
				}).create();
			tempDialog.show();
		} else {
			finish();
		}			
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, is handled and consumed. Every other key
		// returns false without reaching the superclass.
		boolean isReturn=false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			checkShopcarReturnBack();		
			isReturn=true;
		} 
		return isReturn;
	}
	
	@Override
	public void onClick(View v) {
		// Views are told apart by identity: the category retry footer, the notice close button and
		// the checkout bar.
		if(categoryFooterButton==v) {
			findCategory();
		}else if(closeGonggao==v) {
			tempGonggao.setVisibility(View.GONE);
		}else if(tempJiesuan==v) {
			// An empty cart is refused before any price parsing, and a non-empty cart means
			// calculateTotalPrice has already written the total.
			if(allShopcars.size()==0) {
				Toast.makeText(MendianActivity.this, "请先选择要购买的商品", Toast.LENGTH_SHORT).show();
			}else {
				// The total text such as "¥12.50" splits on "¥" into "" and "12.50", and index 1
				// is compared with the minimum amount.
				if(Double.valueOf(totalPrice.getText().toString().split("¥")[1])<mendianModel.getQsje()) {
					Toast.makeText(MendianActivity.this, "购买的商品价格必须大于起送金额", Toast.LENGTH_SHORT).show();
				}else {
					// Times become HHmm integers, so now 21:30 gives 2130 and a start of "09:00"
					// joins to "0900", which is 900.
					SimpleDateFormat sdf=new SimpleDateFormat("HHmm");
					int tempNow=Integer.valueOf(sdf.format(new Date()));
					String[] tempS1=mendianModel.getStartTime().split(":");
					int tempStart=Integer.valueOf(tempS1[0]+""+tempS1[1]);
					String[] tempS2=mendianModel.getEndTime().split(":");
					int tempEnd=Integer.valueOf(tempS2[0]+""+tempS2[1]);
					System.out.println("now="+tempNow+",start="+tempStart+",end="+tempEnd);
					// When start is at most end the window is inclusive, as in 900 to 2100.
					// Otherwise it crosses midnight: with 2200 to 200, a time of 2330 passes
					// through start, 130 passes through end, and 1200 fails both.
					if(tempStart<=tempEnd ? (tempNow>=tempStart&&tempNow<=tempEnd) : (tempNow>=tempStart||tempNow<=tempEnd)) {// 跨午夜营业
						// Within hours, a yyzt of 1 asks for confirmation first; any other value
						// submits directly.
						if(mendianModel.getYyzt()==1) {
							Dialog tempD = new AlertDialog.Builder(MendianActivity.this)
				    				.setTitle("提示")
				    				.setMessage("亲，本店暂停营业中，有可能要营业后送货，是否继续下单？")     				
				    				.setPositiveButton("继续下单",new DialogInterface.OnClickListener() {
				    						@Override
				    						public void onClick(DialogInterface dialog,int which) {
				    							submitOrdersAction();
				    						}
				    					}).setNegativeButton("取消", null).create();
			    			tempD.show();
						}else {
							submitOrdersAction();
						}						
					}else {
						// Outside hours, ordering stays possible after a confirmation.
						Dialog tempD = new AlertDialog.Builder(MendianActivity.this)
			    				.setTitle("提示")
			    				.setMessage("亲，已经过了本店营业时间了，有可能要营业后送货，是否继续下单？")     				
			    				.setPositiveButton("继续下单",new DialogInterface.OnClickListener() {
			    						@Override
			    						public void onClick(DialogInterface dialog,int which) {
			    							submitOrdersAction();
			    						}
			    					}).setNegativeButton("取消", null).create();
		    			tempD.show();
					}
				}
			}
		}
	}
	
	/**
	 * Turns each cart item into {sptm: pid, spsl: quantity, spje: quantity*price}; quantity 3 at
	 * price 2.5 gives spje 7.5. The array goes to OrderConfirmActivity as a string together with
	 * the parsed total, the delivery fee and the shop id.
	 */
	private void submitOrdersAction() {
		JSONArray arr = new JSONArray();
		JSONObject sptmObj;
		Iterator<MendianShopListModel> iter = allShopcars.iterator();
		MendianShopListModel model;
		try {
			while (iter.hasNext()) {
				model = iter.next();
				sptmObj = new JSONObject();				
				sptmObj.put("sptm", model.getPid());
				sptmObj.put("spsl", model.getQuantity());
				sptmObj.put("spje", model.getQuantity()*model.getPrice());
				arr.put(sptmObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(MendianActivity.this,OrderConfirmActivity.class);
		intent.putExtra("goods", arr.toString());
		intent.putExtra("ordersPrice",Float.valueOf(totalPrice.getText().toString().split("¥")[1]));
		// The fee is 0 exactly when calculateTotalPrice has set the free-delivery label, meaning
		// the total reached youhuiPrice; otherwise it is the model's peisongPrice.
		intent.putExtra("peisongPrice",peisongInfo.getText().toString().equals("免配送费")?0.0F:(float)mendianModel.getPeisongPrice());
		intent.putExtra("shopid", mendianModel.getMid());
		super.startActivity(intent);
	}
	
	/**
	 * Logs one product tap with shop id, sptm and hdxh. A still-pending earlier log is cancelled,
	 * and the response and errors are ignored.
	 */
	private void clickCount(String sptm,int hdxh) {
		Map<String,Object> cMap=new HashMap<String,Object>();
		cMap.put("shopid", mendianModel.getMid());//店铺id
		cMap.put("sptm", sptm);//条码
		cMap.put("hdxh", hdxh);//活动序号
		if (requestCount != null) {
			requestCount.cancel();
		}
		CustomRequest customRequest = new CustomRequest(Request.Method.POST,
				"https://capi.shop.example/Goods/ShopGoodLog",
				AuthUtil.convertAuth(cMap),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
					}
				}, null);
		requestCount = mQueue.add(customRequest);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The three lists share this handler and are told apart by identity.
		if (categoryListView == arg0) {
			// Tapping an already selected row does nothing.
			if (!allCategory.get(arg2).isSelected()) {
				MendianCategoryListModel model=allCategory.get(arg2);
				// A cid of "-1" is selected and loaded directly, like a leaf, even on a tree row.
				if("-1".equals(model.getCid())) {	
					if(lastPosition>=0&&lastPosition<allCategory.size()) {
						MendianCategoryListModel beforeModel=allCategory.get(lastPosition);
						if(beforeModel!=null) {
							beforeModel.setSelected(false);
						}
					}			
					model.setSelected(true);
					lastPosition=arg2;
					categoryAdapter.notifyDataSetChanged();		
					lastCid=model.getCid();	
					shopParams.put("categoryid", lastCid);
					resetShoplists();		
				}else {
					if(model.isCategoryTree()) {
						if(!model.isSecondeTreeShow()) {
							int indexFlag=arg2;

							// Another parent is expanded, so all its child rows are removed first.
							// Those rows sit just after selectedIndex, so a tapped parent below it
							// moves up once per removed row: parent 1 with children at 2–4,
							// tapping row 5, gives indexFlag 2.
							if(selectedIndex!=-1) {
								Iterator<MendianCategoryListModel> ite=allCategory.iterator();
								MendianCategoryListModel tempModel;
								while(ite.hasNext()) {
									tempModel=ite.next();
									if(!tempModel.isCategoryTree()) {
										ite.remove();
										if(indexFlag>selectedIndex) {
											indexFlag--;
										}
									}
								}
								
								categoryAdapter.notifyDataSetChanged();
								
								selectedSecondeCounts=0;
								
								// Only rows after selectedIndex were removed, so that parent is
								// still at the same index.
								allCategory.get(selectedIndex).setSecondeTreeShow(false);
							}
							
							model.setSecondeTreeShow(true);
							selectedIndex=indexFlag;
							
							// Children are inserted in found order right after the parent; for a
							// parent at 2 with two children they become rows 3 and 4. Fresh copies
							// are used, so selection flags start cleared.
							int tempIndexPathRow=indexFlag+1;
							List<MendianCategoryListModel> tempM=findByParentCidToCategory(model.getCid());
							MendianCategoryListModel lm;
							for(int i=0;i<tempM.size();i++) {
								lm=tempM.get(i);
								MendianCategoryListModel secondeModel=new MendianCategoryListModel(lm.getName(), lm.getCid());
								secondeModel.setCategoryTree(false);								
								allCategory.add(tempIndexPathRow, secondeModel);
								
								tempIndexPathRow++;
								selectedSecondeCounts++;
							}
														
							categoryAdapter.notifyDataSetChanged();
						}else {
							// Collapsing removes every non-tree row, since only one parent can be
							// expanded.
							model.setSecondeTreeShow(false);
							Iterator<MendianCategoryListModel> ite=allCategory.iterator();
							while(ite.hasNext()) {
								MendianCategoryListModel tempModel=ite.next();
								if(!tempModel.isCategoryTree()) {
									ite.remove();
								}
							}
							categoryAdapter.notifyDataSetChanged();
							
							selectedSecondeCounts=0;
							selectedIndex=-1;
						}					
					}else {
						// Leaf selection clears the previous row's flag, marks this one and
						// reloads products for its cid.
						if(lastPosition>=0&&lastPosition<allCategory.size()) {
							MendianCategoryListModel beforeModel=allCategory.get(lastPosition);
							if(beforeModel!=null) {
								beforeModel.setSelected(false);
							}
						}			
						model.setSelected(true);
						lastPosition=arg2;
						categoryAdapter.notifyDataSetChanged();			
						
						lastCid=model.getCid();
						System.out.println("lastCid="+lastCid);
						shopParams.put("categoryid", lastCid);
						resetShoplists();
					}					
				}
			}
		} else if (shopListView == arg0) {
			// arg2 indexes the adapter's list, and the same model object is shared with the cart.
			MendianShopListModel model=shopAdapter.getAll().get(arg2);
			if(allShopcars.contains(model)) {
				// Items with isActivity 1 stop at mrxgsl. With a limit of 2 and a quantity of 2
				// the toast shows, and the return skips both logging and recalculation.
				if(model.getIsActivity()==1){
					if(model.getQuantity()>=model.getMrxgsl()) {
						Toast.makeText(this, "亲，该特价商品已到今天购买上限啦，明天再来哦", Toast.LENGTH_SHORT).show();
						return;
					}
				}				
				model.setQuantity(model.getQuantity()+1);					
				// Animates and scrolls to the item's cart row.
				shopcarAdapter.setAnimPosition(allShopcars.indexOf(model));
				shopcarAdapter.notifyDataSetChanged();
				shopcarListView.setSelection(allShopcars.indexOf(model));
			}else {
				// A new product is appended with the quantity its model already holds.
				allShopcars.add(model);
				shopcarAdapter.setAnimPosition(allShopcars.size()-1);
				shopcarAdapter.notifyDataSetChanged();
				shopcarListView.setSelection(allShopcars.size()-1);
			}
			// Reached only after the cart actually changed.
			clickCount(model.getPid(),model.getHdxh());
			calculateTotalPrice();
		}else if(shopcarListView==arg0) {
			final MendianShopListModel model=allShopcars.get(arg2);
			// When the quantity would drop below 1 it is set back to 1, because the object is
			// shared with the product list and re-adding it starts from that value. The row plays
			// the removal animation, and the item leaves the cart only when the animation ends.
			model.setQuantity(model.getQuantity()-1);
			if(model.getQuantity()<1) {
				model.setQuantity(1);			
				Animation anim=AnimationUtils.loadAnimation(this, R.anim.shopcar_list_item_remove_anim);
				anim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}					
					@Override
					public void onAnimationEnd(Animation animation) {
						allShopcars.remove(model);
						shopcarAdapter.notifyDataSetChanged();
						calculateTotalPrice();
					}
				});				
				// getView is passed the tapped view as the convertView, so the animation runs on
				// the row that was shown.
				shopcarAdapter.getView(arg2, arg1, arg0).startAnimation(anim);
			}else {
				shopcarAdapter.setAnimPosition(arg2);
				shopcarAdapter.notifyDataSetChanged();	
				calculateTotalPrice();
			}				
		}
	}
	
	/**
	 * Linear scan of allSecondCategory that keeps server order; it returns an empty list when
	 * nothing matches, and the parent then expands with no rows.
	 */
	private List<MendianCategoryListModel> findByParentCidToCategory(String parentCid) {
		List<MendianCategoryListModel> containList=new ArrayList<MendianCategoryListModel>();
		Iterator<MendianCategoryListModel> iter=allSecondCategory.iterator();
		MendianCategoryListModel tempModel;
		while(iter.hasNext()) {
			tempModel=iter.next();
			if(tempModel.getParentCid().equals(parentCid)) {
				containList.add(tempModel);
			}
		}
		return containList;
	}
	
	/**
	 * Sums price times quantity as a float. Locale.US keeps "." as the decimal separator so that
	 * checkout can parse the text back. Delivery shows as free once the total reaches youhuiPrice:
	 * with a threshold of 20, a total of 25 shows the free label.
	 */
	private void calculateTotalPrice() {
		float tempTotalPrice=0;
		Iterator<MendianShopListModel> iter=allShopcars.iterator();
		MendianShopListModel model;
		while(iter.hasNext()) {
			model=iter.next();
			tempTotalPrice=tempTotalPrice+(model.getPrice()*(model.getQuantity()));
		}	
		totalPrice.setText(String.format(Locale.US, "¥%.2f", tempTotalPrice));// read back as a number at checkout
		peisongInfo.setText(tempTotalPrice>=mendianModel.getYouhuiPrice()?"免配送费":String.format("起送：%.2f",mendianModel.getQsje()));
		// An empty cart always shows "¥0.00".
		if(allShopcars.size()==0) {
			totalPrice.setText("¥0.00");
		}
	}
	
	/**
	 * A category change ends any search by clearing keyword, resets paging and cancels every
	 * pending request in the adapter's queue, since the filter accepts all. It then clears cached
	 * images and loads page 1 again.
	 */
	private void resetShoplists() {
		shopAdapter.getAll().clear();
		shopAdapter.notifyDataSetChanged();
		// 重置
		keyword = null;
		shopAdapter.setCurrentPage(1);
		shopAdapter.setFinish(false);
		shopParams.put("pageIndex", 1);
		shopParams.put("keyword", keyword);
		shopAdapter.getmQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> arg0) {
				return true;
			}
		});
		ImageLoader.getInstance().clearMemoryCache();// 清除内存
		shopAdapter.findIndexMendian();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page start and resume are paired with their counterparts in onPause for analytics.
		MobclickAgent.onPageStart("店铺商品页面"); //统计页面
		MobclickAgent.onResume(this);//统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店铺商品页面");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop() {
		// Frees cached images while the screen is not visible.
		ImageLoader.getInstance().clearMemoryCache();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatch threads before the activity is destroyed.
		mQueue.stop();
		super.onDestroy();
	}
}
