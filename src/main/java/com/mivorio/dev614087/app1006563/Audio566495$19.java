/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app1006563;

import android.widget.Toast;

final class Audio566495$19 implements Runnable {

	final Audio566495 audio;

	Audio566495$19(Audio566495 audio) {
		super();

		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
