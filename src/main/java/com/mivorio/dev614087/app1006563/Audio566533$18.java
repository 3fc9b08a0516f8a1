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
        Audio566533.access$5300(audio);
        Audio566533.access$5500(audio);
        // Used when no lookup result is available. The fields are filled as in the null case of
        // the TrackInfoListener, with only the title and description coming from the item.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio566533.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
