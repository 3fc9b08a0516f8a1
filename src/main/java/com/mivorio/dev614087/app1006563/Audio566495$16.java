package com.mivorio.dev614087.app1006563;

/**
 * Bound to one track; results are passed to showTrackInfo for that track.
 */
final class Audio566495$16 implements AudioLookupCallback {

	final Audio566495 audio;
	final AudioItem track;

	Audio566495$16(Audio566495 audio, AudioItem audiotrack) {
		super();

		this.audio = audio;
		this.track = audiotrack;
	}
	@Override
	public final void onResult(StreamStats loadResult) {
		audio.showTrackInfo(track, loadResult);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 store the stream URL as lastBadUrl; other errors are
		// ignored.
		if(errorCode == -3 || errorCode == -1) {
			audio.lastBadUrl = url;
		}
	}
}
