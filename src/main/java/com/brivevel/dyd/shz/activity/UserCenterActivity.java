/*
 * Shows the logged-in account name and display name inside a side drawer built by MenuDrawerUtil.
 * onResume re-reads both from DianyadianApplication.memberModel, so a name changed in
 * UpdateNameActivity appears on return. The menu's finish item logs out after confirmation, and
 * onDestroy clears the image cache, tearing the image loader down fully only when leaving by the
 * back key.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * 
 * <p>
 * Title: UserCenterActivity.java
 * </p>
 * 
 * <p>
 * Description: 用户中心
 * </p>
 */
public class UserCenterActivity extends ActionBarActivity implements
		OnClickListener {
	private MenuDrawer mDrawer;// 侧滑菜单
	private TextView userName;// 用户账号
	private TextView name;// 用户姓名
	private RelativeLayout xgxm;// 修改姓名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MenuDrawerUtil installs the user_center layout, so the views below are found after this
		// call.
		mDrawer = new MenuDrawerUtil(this).getInstance(
				R.layout.user_center, -1);
		userName = (TextView) super.findViewById(R.id.userName);
		name = (TextView) super.findViewById(R.id.name);
		xgxm = (RelativeLayout) super.findViewById(R.id.xgxm);
		xgxm.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Refreshed on every resume rather than once, to pick up edits made in other screens.
		super.onResume();
		userName.setText(DianyadianApplication.memberModel.getUserName());
		name.setText(DianyadianApplication.memberModel.getName());
	}

	@Override
	public void onClick(View v) {
		if (xgxm == v) {
			// 修改姓名
			Intent intent = new Intent(this,UpdateNameActivity.class);
			super.startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens and closes the drawer instead of navigating up.
			mDrawer.toggleMenu();
			break;
		case R.id.finish:// 退出
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle("提示").setMessage("您确定要退出登录吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(UserCenterActivity.this);
							MemberSqliteOperate operate = new MemberSqliteOperate(helper.getWritableDatabase());
							// The logged-out state is saved before the model is cleared, because
							// update needs the model. A failed save is caught so that logout still
							// completes.
							DianyadianApplication.memberModel.setLogin(false);
							try {
								operate.update(DianyadianApplication.memberModel);
							} catch (Exception e) {
								e.printStackTrace();
							}
							DianyadianApplication.memberModel = null;
							helper.close();
							// Refreshes the drawer after memberModel becomes null.
							MenuDrawerUtil.setUserInfo();
							Intent intent = new Intent(UserCenterActivity.this,MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							UserCenterActivity.this.finish();
						}
					}).create();
			dialog.show();
			break;
		}
		// super is still called after both handled items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.update_name_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The memory cache is cleared on every destroy; the loader itself is destroyed only when
		// exitFlag is set.
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
		if(exitFlag){
			ImageLoader.getInstance().destroy();
		}
	}
	/**
	 * Set only in onBackPressed, so leaving through logout keeps it false.
	 */
	private boolean exitFlag;// 是否通过返回键退出
	@Override
	public void onBackPressed() {
		exitFlag = true;
		super.onBackPressed();
	}
}
