/*
 * Fills the track-info fields on an Audio566518 from looked-up metadata, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the result, or are blank when it is null.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566518$17 implements TrackInfoListener {
    Audio566518$17(com.mivorio.dev614087.app1006563.Audio566518 audio, com.mivorio.dev614087.app1006563.AudioItem audioItem) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev614087.app1006563.TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The Shoutcast field is set blank whether or not metadata arrived.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // prepareTrackInfoFields runs only after every field has been assigned.
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoPanel();
        audio.showDialog(2);
    }

    final com.mivorio.dev614087.app1006563.Audio566518 audio;
    final com.mivorio.dev614087.app1006563.AudioItem item;
}
