// Stand-in for the PayPal Android SDK's PaymentConfirmation (not served by any registry): the
// PaymentActivity stand-in never confirms a payment, so none is ever made.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {
    private JSONObject json = new JSONObject();

    private PaymentConfirmation() {
    }

    public JSONObject toJSONObject() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }
}
