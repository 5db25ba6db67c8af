/*
 * Shows the logged-in member's name and user name, taken from the shared application member model,
 * and sends taps on four rows to the address list, order list, name editing and about screens.
 * Name editing is started for a result, and a returned "name" extra replaces the shown name. The
 * logout menu item asks for confirmation first. It then marks the member as logged out, writes
 * that to the local SQLite store, clears the shared model and closes the screen. onCreate needs
 * DianyadianApplication.memberModel to be set already.
 */
package com.brivevel.dyd.shz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;

public class MineActivity extends BaseBackActionBarActivity implements View.OnClickListener{

	private RelativeLayout	personalInfo;
	private RelativeLayout	receiveAddress;
	private RelativeLayout	myOder;
	private RelativeLayout	about;
	private TextView detail;
	private TextView	phoneTextView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.mine);
		
		personalInfo = (RelativeLayout)super.findViewById(R.id.personalInfo);
		myOder = (RelativeLayout)super.findViewById(R.id.myOder);
		receiveAddress = (RelativeLayout)super.findViewById(R.id.receiveAddress);
		about = (RelativeLayout)super.findViewById(R.id.about);
		detail = (TextView) super.findViewById(R.id.detail);
		phoneTextView = (TextView) super.findViewById(R.id.phoneTextView);
		
		// Reads the shared member model directly, so a null model would fail here when the screen
		// opens.
		detail.setText(DianyadianApplication.memberModel.getName());
		phoneTextView.setText(DianyadianApplication.memberModel.getUserName());
		
		personalInfo.setOnClickListener(this);
		myOder.setOnClickListener(this);
		receiveAddress.setOnClickListener(this);
		about.setOnClickListener(this);
	}
	
	/**
	 * Matches the clicked view by identity against the four rows wired in onCreate, and ignores
	 * any other view.
	 */
	public void onClick(View v) {
		if(receiveAddress==v) {
			Intent intent = new Intent(this,AddressListActivity.class);
			super.startActivity(intent);
		} else if (myOder==v) {
			Intent intent = new Intent(this,OrderListActivity.class);
			super.startActivity(intent);
		} else if (personalInfo==v) {
			Intent intent = new Intent(this,UpdateNameActivity.class);
			// Request code 1 is never checked, because onActivityResult switches on the result
			// code alone.
			super.startActivityForResult(intent, 1);
		} else if (about==v) {
			Intent intent = new Intent(this,AboutActivity.class);
			super.startActivity(intent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mine_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.logout:
			// Passing null as the negative listener means "cancel" just closes the dialog and
			// changes nothing.
			Dialog dialog=new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要退出登录吗？")
			.setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MyDatabaseOpenHelper myDatabaseOpenHelper = new MyDatabaseOpenHelper(MineActivity.this);
					MemberSqliteOperate memberSqliteOperate = new MemberSqliteOperate(myDatabaseOpenHelper.getWritableDatabase());
					// The flag is cleared before the update, so the stored row records the
					// logged-out state.
					DianyadianApplication.memberModel.setLogin(false);
					// A failed update is only printed, and logout goes on, so the in-memory model
					// is still cleared and the screen still closes.
					try {
						memberSqliteOperate.update(DianyadianApplication.memberModel);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Nulled only after the update, which still needs the model; code that reads
					// the shared model afterwards sees null until it is set again.
					DianyadianApplication.memberModel = null;
					myDatabaseOpenHelper.close();
					MineActivity.this.finish();
				}
			}).create();
			dialog.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request that returns RESULT_OK updates the name text from the "name" extra.
		switch(resultCode){
		case RESULT_OK:
			detail.setText(data.getStringExtra("name"));
			break;
		}
	}
}
