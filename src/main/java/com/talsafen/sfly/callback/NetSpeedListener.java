/*
 * Builds a NetSpeedBean from a speed response and gives it to the ResultCallback with responseId
 * 10009. The "total" object fills the overall ratios and speeds, and each entry of the "detail"
 * object fills the matching region slot. A new bean is created for every successful response and
 * is also kept in a field.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.NetSpeedBean;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.ServerApi;

import java.util.Iterator;

import org.json.JSONObject;

public class NetSpeedListener extends ResponseCallback<JSONObject> {
	ResultCallback<NetSpeedBean> callback;
	/**
	 * Holds the bean built by the most recent successful response; each call replaces it rather
	 * than merging into it.
	 */
	private NetSpeedBean speedBean;

	public NetSpeedListener(ResultCallback<NetSpeedBean> callback) {
		this.callback = callback;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10009);
	}

	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {

				JSONObject total = jsonResponse.optJSONObject("total");

				JSONObject detail = jsonResponse.optJSONObject("detail");

				speedBean = new NetSpeedBean();
				// A missing "total" leaves the bean's total fields as NetSpeedBean starts them,
				// and the bean is still delivered.
				if (total != null) {
					speedBean.total.ratio_novip = total.optString("ratio_novip");
					speedBean.total.ratio_vip = total.optString("ratio_vip");
					speedBean.total.speed_novip = total.optString("speed_novip");
					speedBean.total.speed_org = total.optString("speed_org");
					speedBean.total.speed_vip = total.optString("speed_vip");
				}

				// Keys other than us, eu, jp, br and au are skipped, as is any entry whose value
				// is not an object; for example {"us":{...},"xx":{...}} fills only the us slot.
				if (detail != null) {
					Iterator<String> keys = detail.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject value = detail.optJSONObject(key);
						if (value != null){
							// optString gives "" for any speed field the region omits, so a
							// partial entry still overwrites all three fields.
							String speed_novip = value.optString("speed_novip");
							String speed_vip = value.optString("speed_vip");
							String speed_org = value.optString("speed_org");
							switch (key) {
							case "us":
								speedBean.detail.us.speed_novip = speed_novip;
								speedBean.detail.us.speed_vip = speed_vip;
								speedBean.detail.us.speed_org = speed_org;
								break;

							case "eu":
								speedBean.detail.eu.speed_novip = speed_novip;
								speedBean.detail.eu.speed_vip = speed_vip;
								speedBean.detail.eu.speed_org = speed_org;
								break;

							case "jp":
								speedBean.detail.jp.speed_novip = speed_novip;
								speedBean.detail.jp.speed_vip = speed_vip;
								speedBean.detail.jp.speed_org = speed_org;
								break;

							case "br":
								speedBean.detail.br.speed_novip = speed_novip;
								speedBean.detail.br.speed_vip = speed_vip;
								speedBean.detail.br.speed_org = speed_org;
								break;

							case "au":
								speedBean.detail.au.speed_novip = speed_novip;
								speedBean.detail.au.speed_vip = speed_vip;
								speedBean.detail.au.speed_org = speed_org;
								break;

							default:
								break;
							}
						}

					}
				}

				callback.onSuccess(speedBean, 10009);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10009);
			}
		} else {
			callback.onFail(null, "", 10009);
		}
	}

}
