// Stand-in for the ad attribution SDK, a service that is not rebuilt: with no attribution server
// there is no deep link to hand on, so sendDeepLinkData only logs the activity.
package com.appsflyer;

import android.app.Activity;
import android.util.Log;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void sendDeepLinkData(Activity activity) {
        Log.i("AppsFlyerLib", "sendDeepLinkData " + activity);
    }
}
