package com.mivorio.dev614087.app1006563;

/**
 * A live stream's statistics from its SHOUTcast server's 7.html page. A status other than 0 means
 * the stream is online.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The one instance that stands for "no statistics"; callers compare with it by identity.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
