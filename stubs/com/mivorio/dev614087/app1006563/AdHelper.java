// Stand-in for the app's ad service (audio screens' ad slot). It shows no ads.
package com.mivorio.dev614087.app1006563;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout contentAdLayout) {
    }

    static void resume() {
    }
}
