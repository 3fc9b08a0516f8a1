package com.mivorio.dev614087.app1006563;

final class Audio566533$16 implements HtmlInfoTask.AudioLookupCallback {
    final Audio566533 audio;
    final AudioItem item;

    Audio566533$16(final Audio566533 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Audio566533.access$3300(audio, item, trackInfo);
    }

    @Override
    public final void onResponse(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Any other code leaves lastHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastHtml = html;
        }
    }
}
