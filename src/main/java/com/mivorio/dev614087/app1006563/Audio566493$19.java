/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev614087.app1006563;

import android.widget.Toast;

final class Audio566493$19 implements Runnable {
   final Audio566493 audio;

   Audio566493$19(Audio566493 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is closed and a toast is shown.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
