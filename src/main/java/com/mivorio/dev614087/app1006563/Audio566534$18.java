/*
 * Fills the track-info fields without any lookup result, using only the item's title and
 * description with every other field blank. It then closes dialog 3, clears infoTask and the
 * pending item, and shows dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566534$18
    implements Runnable
{

    final Audio566534 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingTrackItem = null;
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

    Audio566534$18(final Audio566534 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
