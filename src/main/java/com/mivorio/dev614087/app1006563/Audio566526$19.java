/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev614087.app1006563;

import android.widget.Toast;

final class Audio566526$19 implements Runnable {

	final Audio566526 owner;

	Audio566526$19(Audio566526 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
