package com.mivorio.dev614087.app1006563;

final class Audio566533$16 implements AudioLookupCallback {
    final Audio566533 audio;
    final AudioItem item;

    Audio566533$16(final Audio566533 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final StreamStats trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 keep the stream URL. Any other code leaves lastBadUrl
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadUrl = url;
        }
    }
}
