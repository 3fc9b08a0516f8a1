/*
 * doInBackground reads the tags of the URL in urls[0] into a TrackInfo, returning null if the
 * retriever cannot read it. onPostExecute hands that result, null included, to the listener given
 * at construction.
 */
package com.mivorio.dev614087.app1006563;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class StreamInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload taking a header map is the one for network URLs; no extra headers are
            // sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource and metadata extraction signal unreadable sources with runtime
            // exceptions, which become a null result.
            return null;
        } finally {
            try {
                // Runs on success and failure alike to free the retriever's native resources.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
