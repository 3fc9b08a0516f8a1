// Stand-in for the app's ad service (the web screen's content ad). It shows no ads.
package com.mivorio.dev614087.app1006563;

import android.app.Activity;
import android.widget.LinearLayout;

final class ContentAds {
    private ContentAds() {
    }

    static void load(Activity activity, LinearLayout contentAdLayout, AdConfig.Slot slot) {
    }
}
