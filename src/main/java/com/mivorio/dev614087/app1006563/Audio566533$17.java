/*
 * A callback for one AudioItem that fills the activity's track-info fields, with artist, album and
 * year from the result, or blanks when the result is null, plus the item's title and description.
 * It then clears the pending task and item and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566533$17 implements TrackInfoListener {
    final Audio566533 audio;
    final AudioItem item;

    Audio566533$17(final Audio566533 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result still opens the dialog, only with empty artist, album and year.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
