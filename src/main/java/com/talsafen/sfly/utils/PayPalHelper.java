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

/**
 * Holds one PayPal configuration for the process, chosen once when the class loads.
 */
public class PayPalHelper {
    private static final String TAG = PayPalHelper.class.getSimpleName();
    private static String clientId;
    private static PayPalConfiguration configuration;

    static {
        // Debuggable builds use the sandbox with the test key; all other builds use production
        // with the live key. The choice cannot change at runtime.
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
        Intent intentN = new Intent( ctx, PayPalService.class);
        // The service must receive the same configuration used for payments, so it is passed as an
        // extra on start.
        intentN.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration);
        ctx.startService(intentN);
    }

    public static void stopService(Context ctx){
        Log.d(TAG, "stopPayPalService...");
        Intent intent = new Intent(ctx, PayPalService.class);
        ctx.stopService(intent);
    }

    /**
     * Returns null after showing a toast when the amount or currency is missing; callers must
     * check for null before starting the activity. A null description is passed through unchecked.
     */
    public static Intent getPayPalPaymentIntent(Context ctx, BigDecimal macount,
                                                String centry, String discrption){
        PayPalPayment payPalPayment = null;
        Intent intent = null;
        if(macount == null){
            Toast.makeText(ctx, R.string.no_empty_pay, Toast.LENGTH_SHORT).show();
            return intent;
        } else if(centry == null){
            Toast.makeText(ctx, R.string.no_empty_centry, Toast.LENGTH_SHORT).show();
            return intent;
        }
        Log.d(TAG, "macount = " + macount +
                ", centry = " + centry + ", descrption = " + discrption);
        payPalPayment =
                new PayPalPayment(macount, centry, discrption, PayPalPayment.PAYMENT_INTENT_SALE);
        intent = new Intent( ctx, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);
        return intent;
    }
}
