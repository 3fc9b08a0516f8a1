/*
 * Reads a shipped track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and builds a TrackInfo from it, and onPostExecute hands the result,
 * null on failure, to the listener on the main thread.
 */
package com.mivorio.dev614087.app1006563;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a shipped track. The asset is closed when it has been read.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the track's bytes out of the file behind the descriptor. Only
            // the first argument is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
