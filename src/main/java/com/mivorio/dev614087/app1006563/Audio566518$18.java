/*
 * Opens the track-info dialog 2 without looked-up metadata: dialog 3 is removed, title and
 * description come from the item, and artist, album, year and Shoutcast are left blank.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566518$18 implements java.lang.Runnable {
    Audio566518$18(com.mivorio.dev614087.app1006563.Audio566518 audio, com.mivorio.dev614087.app1006563.AudioItem audioItem) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        // Unlike the metadata listener, this resets the panel before the fields are assigned
        // rather than after.
        audio.resetTrackInfoPanel();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final com.mivorio.dev614087.app1006563.Audio566518 audio;
    final com.mivorio.dev614087.app1006563.AudioItem item;
}
