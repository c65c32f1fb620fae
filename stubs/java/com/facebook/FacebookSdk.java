// Stand-in for the Facebook Android SDK's FacebookSdk (not served by any registry): app-event
// analytics are not sent, so initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
