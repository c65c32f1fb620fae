// Stand-in for the Ping++ SDK's Pingpp (not served by any registry): billing is not available, so a
// payment is answered unpaid by PaymentActivity through the caller's onActivityResult.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {
    // kept apart from the request code 1 the app uses for PayPal
    public static final int REQUEST_CODE_PAYMENT = 1010;

    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
