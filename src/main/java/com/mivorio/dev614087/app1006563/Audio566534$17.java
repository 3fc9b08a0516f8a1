/*
 * Handles a track-info lookup result for one item by closing dialog 3 and clearing infoTask. It
 * fills the activity's artist, album and year from the result, or with empty strings when the
 * result is null, sets trackInfoScrollY to 0 and shows dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566534$17 implements TrackInfoListener
{

    final Audio566534 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }

    Audio566534$17(final Audio566534 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
