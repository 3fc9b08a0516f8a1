/*
 * Both info tasks deliver through this one method, so a listener handles asset and stream tags
 * alike.
 */
package com.mivorio.dev614087.app1006563;

/**
 * Receives the tags an AssetInfoTask or StreamInfoTask read, on the main thread; null when the file
 * could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
