// Stand-in for the Alipay SDK's PayTask (not served by any registry): billing is not available, so
// pay answers unpaid with the SDK's result string for a payment the user cancelled (status 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={cancelled};result={}";
    }
}
