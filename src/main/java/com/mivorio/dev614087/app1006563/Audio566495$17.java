/*
 * Receives the track-info lookup result. It fills the activity's track-info fields from the track
 * and the result, clears the pending task and item, and opens dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566495$17 implements TrackInfoListener {
	
	final Audio566495 audio;
	final AudioItem track;
	
	Audio566495$17(Audio566495 audio, AudioItem audiotrack) {
		super();
		
		this.audio = audio;
		this.track = audiotrack;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = track.title;
		// A null result gives empty artist, album and year rather than null values.
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Cleared after the fields are set and the scroll position reset.
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
