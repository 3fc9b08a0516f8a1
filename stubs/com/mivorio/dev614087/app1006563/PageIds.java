// Stand-in for the app's ad and analytics service: the page id it reports screens under.
package com.mivorio.dev614087.app1006563;

import android.app.Activity;

final class PageIds {
    private PageIds() {
    }

    static int getPageId(Activity activity) {
        return 0;
    }
}
