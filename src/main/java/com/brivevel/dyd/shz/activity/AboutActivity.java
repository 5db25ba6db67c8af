/*
 * Builds an about screen inside a side drawer whose rows start an update check, place a phone
 * call, open the feedback screen or clear the image caches. onCreate routes every row to the
 * single onClick handler, which branches on the tapped view. The Volley queue for the update check
 * is created on the first tap and stopped in onDestroy. Leaving with the back button sets
 * exitFlag, so onDestroy also shuts down the shared ImageLoader; any other destroy only empties
 * its memory cache. Page timing is reported to MobclickAgent in onResume and onPause.
 */
package com.brivevel.dyd.shz.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.brivevel.dyd.shz.R;
import com.brivevel.dyd.shz.util.CheckUpdateUtil;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import net.simonvt.menudrawer.MenuDrawer;

public class AboutActivity extends ActionBarActivity implements View.OnClickListener {

	private RelativeLayout update,feedback,empty,weixinhao,score;
	private MenuDrawer mDrawer;
	private boolean exitFlag;
	private RequestQueue mQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// No setContentView is called here, so the views looked up below come from the layout
		// handed to the drawer helper.
		mDrawer = new MenuDrawerUtil(this).getInstance(R.layout.about, 4);
		
		update = (RelativeLayout)super.findViewById(R.id.update);
		score = (RelativeLayout)super.findViewById(R.id.score);
		feedback = (RelativeLayout)super.findViewById(R.id.feedback);
		empty = (RelativeLayout)super.findViewById(R.id.empty);
		weixinhao = (RelativeLayout)super.findViewById(R.id.weixinhao);
		
		update.setOnClickListener(this);
		score.setOnClickListener(this);
		feedback.setOnClickListener(this);
		empty.setOnClickListener(this);
		weixinhao.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(update == v){
			//检查更新
			if (mQueue == null)
				mQueue = Volley.newRequestQueue(this);
			ProgressDialog dialog = ProgressDialog.show(this, null, "正在检查更新...", false, true);
			CheckUpdateUtil.checkUpdate(mQueue, this, dialog);
		}else if(score == v){
			//给我们打电话
			Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:000-00000000"));
			super.startActivity(intent);
		}else if(feedback == v){
			//意见箱
			Intent intent = new Intent(this,FeedbackActivity.class);
			super.startActivity(intent);
		}else if(empty == v){
			//清空缓存
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			Toast.makeText(this, "已成功清空缓存", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mDrawer.toggleMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		if (mQueue != null)
			mQueue.stop();
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
		// The ImageLoader singleton is destroyed only when the screen is left through the back
		// button, because exitFlag is set only in onBackPressed.
		if(exitFlag)
			ImageLoader.getInstance().destroy();
		
	}
	
	@Override
	public void onBackPressed() {
		exitFlag = true;
		super.onBackPressed();
	}
	
	//统计事件
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("关于页");
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("关于页");
		MobclickAgent.onPause(this);
	}
}
