/*
 * Shows dialog 2 for one item with no looked-up data: title and description come from the item,
 * and every other track-info field is set to an empty string.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566526$18 implements Runnable {

	final Audio566526 owner;
	final AudioItem item;

	Audio566526$18(Audio566526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resetting the scroll makes the dialog open at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
