package com.mivorio.dev614087.app1006563;

/**
 * Forwards looked-up track info to the owner and records some mode changes.
 */
final class Audio566526$16 implements AudioLookupCallback {

	final Audio566526 owner;
	final AudioItem item;

	Audio566526$16(Audio566526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String description, int newMode)  {
		// Only these two modes keep the description in lastBadUrl; all other modes are ignored.
		if (newMode == -3 || newMode == -1) {
			owner.lastBadUrl = description;
		}
	}

}
