/*
 * Fills the track-info fields from the track alone, leaving artist, album, year and shoutcast
 * empty. It clears the pending state, then opens dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566495$18 implements Runnable {
	
	final Audio566495 audio;
	final AudioItem track;
	
	Audio566495$18(Audio566495 audio, AudioItem audiotrack) {
		super();
		
		this.audio = audio;
		this.track = audiotrack;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
