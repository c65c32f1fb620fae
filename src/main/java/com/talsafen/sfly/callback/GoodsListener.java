/*
 * Parses a goods list response into GoodsBean objects and hands the list to the ResultCallback
 * with responseId 10004. On success the whole JSON is mapped to GoodsBeanResult through JsonUtils.
 * The shared alipay_channel is then copied onto each item, and amounts are rescaled and a display
 * price is chosen by user location. Each step is written to FileLogger.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.GoodsBean;
import com.talsafen.sfly.data.bean.GoodsBeanResult;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.JsonUtils;
import com.talsafen.sfly.utils.ServerApi;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class GoodsListener extends ResponseCallback<JSONObject> {

	ResultCallback<List<GoodsBean>> callback;
	public GoodsListener(ResultCallback<List<GoodsBean>> callback) {
		this.callback = callback;
	}
	
	@Override
    public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10004);
    }

	@Override
	public void onResponse(JSONObject jsonResponse) {
		FileLogger.logV("Enter onResponse");
		if (jsonResponse != null) {
			String ret = jsonResponse.optString("ret");
			FileLogger.logV("response=" + jsonResponse.toString());
			if (TextUtils.isEmpty(ret)) {
				FileLogger.logV("Before parse");
				GoodsBeanResult goodsBeanResult = JsonUtils.parseObject(jsonResponse.toString(),
						GoodsBeanResult.class);
				// Stays null when parsing yields nothing, so onSuccess may receive a null list; an
				// empty list is passed through without formatting.
				List<GoodsBean> result = null;
				if (goodsBeanResult != null) {
					FileLogger.logV("goodsBeanResult=" + goodsBeanResult.goods);
					result = goodsBeanResult.goods;
					if (result != null && result.size() > 0) {
						for (int i = 0; i < result.size(); i++) {
							// The channel comes once at the top level of the response and is
							// applied to every item.
							result.get(i).alipay_channel = goodsBeanResult.alipay_channel;
						}
						formatAmounts(result);
					}
				}
				callback.onSuccess(result, 10004);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10004);
				FileLogger.logV("call onFail");
			}
		} else {
			callback.onFail(null, "", 10004);
			FileLogger.logV("call onFail");
		}
	}
	
	/**
	 * Divides each amount string by 100 and formats it to two decimals, e.g. "1999" becomes
	 * "19.99" and "500" becomes "5.00"; amount_org is converted only when present.
	 */
	private void formatAmounts(List<GoodsBean> goodsList) {
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		for (GoodsBean goodsBean : goodsList) {
			goodsBean.amount_rmb = decimalFormat.format(Float.valueOf(goodsBean.amount_rmb)/100f);
			if (!TextUtils.isEmpty(goodsBean.amount_org)) {
				goodsBean.amount_org = decimalFormat.format(Float.valueOf(goodsBean.amount_org)/100f);
			}
			goodsBean.amount_dollar = decimalFormat.format(Float.valueOf(goodsBean.amount_dollar)/100f);
			// Users located in "CN" get the RMB price and currency; all others get the dollar
			// price.
			if ("CN".equals(AppPreferences.getInstance().getUserLocation())) {
				goodsBean.curAmount = goodsBean.amount_rmb;
				goodsBean.curCurrency = goodsBean.currency_rmb;
			} else {
				goodsBean.curAmount = goodsBean.amount_dollar;
				goodsBean.curCurrency = goodsBean.currency_dollar;
			}
		}
	}

}
