/*
 * Wraps the PayPal SDK. When the class loads, a static block chooses the sandbox or production
 * environment, with the matching client id from manifest metadata, depending on whether the APK is
 * debuggable. startService passes that single configuration to PayPalService, and stopService
 * stops the service. getPayPalPaymentIntent builds the Intent that opens PaymentActivity for a
 * sale payment, so the service is expected to be started before that activity runs.
 */
package com.talsafen.sfly.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

public class PayPalHelper {
    private static final String TAG = PayPalHelper.class.getSimpleName();
    private static String clientId;
    /**
     * Built once in the static block, with credit-card entry turned off in both environments.
     */
    private static PayPalConfiguration configuration;

    static {
        if(AppUtils.isApkDebugable()){
            clientId = AppUtils.getMetaData("PAYPAL_TEST_KEY");

            configuration = new PayPalConfiguration() .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
                    .acceptCreditCards(false).clientId(clientId);
        }
        else{
            //用于环境真正上线
            clientId = AppUtils.getMetaData("PAYPAL_KEY");
            configuration = new PayPalConfiguration() .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .acceptCreditCards(false).clientId(clientId);
        }
    }

    public static void startService(Context ctx){
        Log.d(TAG, "startPayPalService...");
        Intent intent = new Intent( ctx, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration);
        ctx.startService(intent);
    }

    public static void stopService(Context ctx){
        Log.d(TAG, "stopPayPalService...");
        Intent intent = new Intent(ctx, PayPalService.class);
        ctx.stopService(intent);
    }

    /**
     * Returns null after a short toast when amount or currency is null. Amount is checked first,
     * so only one toast shows. Callers must check for null before starting the activity. The
     * description is passed through unchecked and may itself be null.
     */
    public static Intent getPayPalPaymentIntent(Context ctx, BigDecimal amount,
                                                String currency, String description){
        PayPalPayment payPalPayment = null;
        Intent intent = null;
        if(amount == null){
            Toast.makeText(ctx, R.string.no_empty_pay, Toast.LENGTH_SHORT).show();
            return intent;
        } else if(currency == null){
            Toast.makeText(ctx, R.string.no_empty_centry, Toast.LENGTH_SHORT).show();
            return intent;
        }
        Log.d(TAG, "macount = " + amount +
                ", centry = " + currency + ", descrption = " + description);
        payPalPayment =
                new PayPalPayment(amount, currency, description, PayPalPayment.PAYMENT_INTENT_SALE);
        intent = new Intent( ctx, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);
        return intent;
    }
}
