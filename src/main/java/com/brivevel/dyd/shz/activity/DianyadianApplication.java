/*
 * Sets up process-wide state at app start: it loads the last logged-in member from SQLite,
 * registers the app with the WeChat SDK and configures the shared Universal Image Loader. Its
 * public static fields serve as globals that other screens read and write, such as the current
 * member, live activity references and the isTencentMap switch that ChangeLocationActivity checks
 * to pick its locator.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Context;
import android.view.MenuItem;

import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brivevel.dyd.shz.model.MemberModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;

public class DianyadianApplication extends FrontiaApplication{
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static String channelId;
	public static String bUserId;
	/**
	 * Holds the member found at startup; other screens read it through this static field.
	 */
	public static MemberModel memberModel;
	public static MainActivity mainActivity;
	public static OrderListActivity ordersListActivity;
	public static OrderConfirmActivity orderConfirmActivity;
	public static OrdersDetailActivity ordersDetailActivity;
	public static MendianActivity mendianActivity;
	private MemberSqliteOperate operate;
	private MyDatabaseOpenHelper helper;
	public static int menuPosition = 0;
	public static boolean isRedirect = false;
	public static MenuItem indexMenuItem = null;
	/**
	 * Defaults to false, so ChangeLocationActivity uses AMap unless other code sets this flag.
	 */
	public static boolean isTencentMap;


	@Override
	public void onCreate() {
		super.onCreate();
		helper = new MyDatabaseOpenHelper(this);
		operate = new MemberSqliteOperate(helper.getReadableDatabase());
		// findByLastLogin(true) looks up the member stored with the last-login flag; the helper is
		// closed right after this one read.
		memberModel = operate.findByLastLogin(true);
		helper.close();
		
		// The same APP_ID is used both to create the API object and to register the app.
		IWXAPI api = WXAPIFactory.createWXAPI(super.getApplicationContext(), APP_ID, false);
		api.registerApp(APP_ID);
		initImageLoader(this);
	}
	
	
	public void initImageLoader(Context context) {
		// Runs loader threads at NORM_PRIORITY - 2 = 3 and keeps one size of each image in memory.
		// The disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes under MD5-hashed file names,
		// and LIFO order loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(50 * 1024 * 1024)
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build(); 

		ImageLoader.getInstance().init(config);
	}
	
}
