/*
 * Converts the "logs" array of an order history response into MyOrderBean objects and passes the
 * list to the ResultCallback with responseId 10003. Each entry is logged at debug level and mapped
 * field by field. A non-empty "ret" or a null body becomes a failure.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.MyOrderBean;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListListener extends ResponseCallback<JSONObject> {

	ResultCallback<List<MyOrderBean>> callback;

	public OrderListListener(ResultCallback<List<MyOrderBean>> callback) {
		this.callback = callback;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10003);
	}

	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {
				// Starts empty, so a response without "logs" still succeeds with an empty list
				// rather than null.
				List<MyOrderBean> result = new ArrayList<MyOrderBean>();
				JSONArray dataArray = jsonResponse.optJSONArray("logs");

				if (dataArray != null) {
					int size = dataArray.length();

					// Walks the array from the last element to the first, so the order is
					// reversed: logs [A, B, C] yields [C, B, A].
					for (int i = size - 1; i >= 0; i--) {
						JSONObject json = dataArray.optJSONObject(i);
						Log.d("jdoe", "GetOrderResponseListener ,json = "
								+ json.toString());
						MyOrderBean bean = new MyOrderBean();
						bean.setOrderId(json.optString("order_no"));
						// create_time is read as a long and defaults to 0 when absent.
						bean.setBuyTime(json.optLong("create_time"));
						bean.setEffictiveDuring(json.optString("life"));
						bean.setOrderType(json.optString("body"));
						bean.setPaidMoney(json.optString("amount"));
						bean.goods = json.optString("goods");
						bean.channel = json.optString("channel");
						bean.currency = json.optString("currency");
						bean.color = json.optString("color");
						result.add(bean);
					}
				}

				callback.onSuccess(result, 10003);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10003);
			}
		} else {
			callback.onFail(null, "", 10003);
		}
	}

}
