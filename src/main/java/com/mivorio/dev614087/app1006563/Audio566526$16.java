package com.mivorio.dev614087.app1006563;

/**
 * Forwards looked-up track info to the owner and records the URL of some failed lookups.
 */
final class Audio566526$16 implements AudioLookupCallback {

	final Audio566526 owner;
	final AudioItem item;

	Audio566526$16(Audio566526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code)  {
		// Only these two codes keep the URL in lastBadUrl; all other codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadUrl = url;
		}
	}

}
