/*
 * Shows a promotion web page whose URL and shop model come from the launch intent, with the shop
 * name as the title. The enter button opens that shop's screen with the same model.
 */
package com.brivevel.dyd.shz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brivevel.dyd.shz.base.BaseBackActionBarActivity;
import com.brivevel.dyd.shz.model.IndexListViewModel;

/**
 * 优惠活动页面(推送通知打开), 可进入该店铺
 */
public class YouhuiWebViewActivity extends BaseBackActionBarActivity implements View.OnClickListener {

	private IndexListViewModel model;
	private Button enter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.youhui_webview);
		// The "shzh" extra must be present, since its name sets the title immediately below.
		model = (IndexListViewModel) super.getIntent().getSerializableExtra("shzh");
		super.getSupportActionBar().setTitle(model.getName());

		WebView webView = (WebView) super.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(super.getIntent().getStringExtra("url"));
		enter = (Button) super.findViewById(R.id.enter);
		enter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (enter == v) {
			Intent intent = new Intent(this, MendianActivity.class);
			// Passes on the same model object received in the launch intent.
			intent.putExtra("mendianModel", model);
			super.startActivity(intent);
		}
	}
}
