/*
 * Copies three tags from a MediaMetadataRetriever at construction, so the result no longer depends
 * on the retriever.
 */
package com.mivorio.dev614087.app1006563;

import android.media.MediaMetadataRetriever;

/**
 * A track file's artist, album and year tags. Each is null when the file has no such tag.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * The retriever must already have a data source; releasing it remains the caller's job, as
     * StreamInfoTask does in its finally block.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
