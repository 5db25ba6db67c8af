/*
 * Adds the fields requests authenticate with: token, appid and a sign value computed from appid,
 * app secret and token. The token comes from the member cached in
 * DianyadianApplication.memberModel, and convertAuth2 can also load the member row flagged as
 * logged in and cache it. A null params yields a new map; otherwise the given map is changed in
 * place and returned. With no member the token is the empty string.
 */
package com.brivevel.dyd.shz.util;

import android.content.Context;

import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.model.MemberModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;

import java.util.HashMap;
import java.util.Map;

public class AuthUtil {

	public static Map<String, Object> convertAuth(Map<String, Object> params) {
		String token = "";
		if(DianyadianApplication.memberModel!=null) {
			token = DianyadianApplication.memberModel.getToken();
		}
		if(params==null) {
			params = new HashMap<String, Object>();
			params.put("token",token);
			params.put("appid","YOUR_APP_ID");
			// The signed input joins each key with its value, in the order appid, appsecret,
			// token, with no separators, and getMD5ofStr's output is lowercased. The secret goes
			// into the sign but is not put in the map.
			String sign = new MD5Code().getMD5ofStr("appid"+"YOUR_APP_ID"+"appsecret"+"YOUR_APP_SECRET"+"token"+token).toLowerCase();
			params.put("sign",sign);
		} else {
			params.put("token",token);
			params.put("appid","YOUR_APP_ID");
			String sign = new MD5Code().getMD5ofStr("appid"+"YOUR_APP_ID"+"appsecret"+"YOUR_APP_SECRET"+"token"+token).toLowerCase();
			params.put("sign",sign);
		}
		return params;
	}
	
	public static Map<String, Object> convertAuth2(Map<String, Object> params, Context context) {
		String token = "";
		if(DianyadianApplication.memberModel!=null) {
			token = DianyadianApplication.memberModel.getToken();
		} else {
			// With no member in memory, the row flagged islogin is loaded. findByLastLogin closes
			// the database itself, and helper.close then releases the helper.
			MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(context);
			MemberSqliteOperate operate = new MemberSqliteOperate(helper.getReadableDatabase());
			MemberModel mm = operate.findByLastLogin(true);
			token = mm == null ? "" : mm.getToken();
			// The result replaces the cache even when null, so later calls skip the database only
			// once a logged-in row has been found.
			DianyadianApplication.memberModel = mm;
			helper.close();
		}
		if(params==null) {
			params = new HashMap<String, Object>();
			params.put("token",token);
			params.put("appid","YOUR_APP_ID");
			String sign = new MD5Code().getMD5ofStr("appid"+"YOUR_APP_ID"+"appsecret"+"YOUR_APP_SECRET"+"token"+token).toLowerCase();
			params.put("sign",sign);
		} else {
			params.put("token",token);
			params.put("appid","YOUR_APP_ID");
			String sign = new MD5Code().getMD5ofStr("appid"+"YOUR_APP_ID"+"appsecret"+"YOUR_APP_SECRET"+"token"+token).toLowerCase();
			params.put("sign",sign);
		}
		return params;
	}
}
