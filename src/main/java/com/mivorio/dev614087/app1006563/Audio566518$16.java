/*
 * Receives the result of a lookup for one item: a result goes with that item to showTrackInfo on
 * the Audio566518 object, and certain errors leave the failing URL on it.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566518$16 implements AudioLookupCallback {
    Audio566518$16(com.mivorio.dev614087.app1006563.Audio566518 audio, com.mivorio.dev614087.app1006563.AudioItem audioItem) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(com.mivorio.dev614087.app1006563.StreamStats result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(java.lang.String url, int reason) {
        // Only these two reason codes record the URL in lastBadUrl. Any other error is
        // ignored.
        if (reason == -3 || reason == -1) {
            // Overwrites any earlier value, so only the latest failing URL is kept.
            audio.lastBadUrl = url;
        }
    }

    final com.mivorio.dev614087.app1006563.Audio566518 audio;
    final com.mivorio.dev614087.app1006563.AudioItem item;
}
