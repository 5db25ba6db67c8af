/*
 * Volley request that takes form parameters from an Object-valued map and delivers the response
 * body as a String. getParams turns each non-null value into text with String.valueOf and drops
 * null values. parseNetworkResponse decodes the bytes and keeps Volley's cache headers, and
 * deliverResponse hands the text to the listener given to the constructor, while failures reach
 * the error listener passed to Request.
 */
package com.brivevel.dyd.shz.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 以表单方式提交参数，返回UTF-8字符串的请求
 */
public class CustomRequest extends Request<String> {

	private Map<String, Object> params;
	private Response.Listener<String> listener;

	public CustomRequest(int method, String url, Map<String, Object> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		if (params == null) {
			// A null map means no form parameters are supplied to Volley.
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() != null) {//空值不提交
				// For example, {page=2, key=null} submits only page=2.
				map.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return map;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			return Response.success(new String(response.data, "UTF-8"),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			return Response.success(new String(response.data),
					HttpHeaderParser.parseCacheHeaders(response));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
