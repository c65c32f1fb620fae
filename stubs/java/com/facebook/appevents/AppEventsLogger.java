// Stand-in for the Facebook Android SDK's AppEventsLogger (not served by any registry): app-event
// analytics are not sent, so activating does nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
