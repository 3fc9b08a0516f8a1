/*
 * Runs when no track details are available: it removes dialog 3, clears the pending task and item,
 * and shows dialog 2 with only the item's title and description, all other fields empty.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566533$18 implements Runnable {
    final Audio566533 audio;
    final AudioItem item;

    Audio566533$18(final Audio566533 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
