/*
 * Holds one stream's listener counts, bitrate and song title as plain fields that the code reading
 * the stats fills in; empty() gives a shared all-zero instance.
 */
package com.mivorio.dev614087.app1006563;

/**
 * A live stream's statistics from its SHOUTcast server's 7.html page. A status other than 0 means
 * the stream is online.
 */
final class StreamStats {
    /**
     * All counts 0 and the title "", so its status reads as offline.
     */
    private static final StreamStats EMPTY = new StreamStats();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "" so the title is not null even when no song was filled in.
     */
    String songTitle = "";

    /**
     * The one instance that stands for "no statistics"; callers compare with it by identity.
     */
    static StreamStats empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
