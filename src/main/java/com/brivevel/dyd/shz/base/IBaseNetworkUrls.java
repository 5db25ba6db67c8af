/*
 * Interface constants shared by every implementing class: the APPID and APPSECRET values, base
 * request address, platform tag "android", a full-screen layout parameter object and LINESIZE.
 */
package com.brivevel.dyd.shz.base;

import android.widget.RelativeLayout;

/** 
 * 项目中使用的前缀地址
 */
public interface IBaseNetworkUrls {
	
	String APPID = "YOUR_APP_ID";
	String APPSECRET = "YOUR_APP_SECRET";
	String APPURL = "https://capi.example";
	String IMAGEURL = "";
	String STATE = "android";
	
	/**
	 * Interface fields are implicitly static final, so this one mutable LayoutParams instance is
	 * shared by every user.
	 */
	RelativeLayout.LayoutParams RLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
	
	int LINESIZE = 20;
}
