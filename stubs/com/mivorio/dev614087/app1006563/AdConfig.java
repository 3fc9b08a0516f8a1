// Stand-in for the app's ad service: the ad slots it is asked to fill.
package com.mivorio.dev614087.app1006563;

final class AdConfig {
    private AdConfig() {
    }

    enum Slot {
        CONTENT
    }
}
