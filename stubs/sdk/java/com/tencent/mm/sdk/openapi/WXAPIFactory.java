// Stand-in for WeChat SDK's WXAPIFactory (WeChat is not installed): pay requests are answered like WeChat's callback, shares are kept.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	/** errCode a PayReq is answered with: -2 (cancelled, unpaid); only a test's own call sets 0 (paid). */
	public static int payAnswer = -2;
	/** Every share request sent, for tests and runs to read. */
	public static List<SendMessageToWX.Req> sentShares = new ArrayList<SendMessageToWX.Req>();
	private static final String TYPE = "wxapi_resp_type";
	private static final String ERR_CODE = "wxapi_resp_errcode";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req share = (SendMessageToWX.Req) req;
					sentShares.add(share);
					System.out.println("WeChat share (scene " + share.scene + "): " + share.message.title + " " + share.message.mediaObject.webpageUrl);
				} else if (req instanceof PayReq) {
					PayResp resp = new PayResp();
					resp.errCode = payAnswer;
					System.out.println("WeChat pay " + ((PayReq) req).prepayId + " answered errCode " + resp.errCode);
					context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
							.putExtra(TYPE, resp.getType()).putExtra(ERR_CODE, resp.errCode)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				PayResp resp = new PayResp();
				if (intent.getIntExtra(TYPE, 0) != resp.getType())
					return false;
				resp.errCode = intent.getIntExtra(ERR_CODE, -2);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
