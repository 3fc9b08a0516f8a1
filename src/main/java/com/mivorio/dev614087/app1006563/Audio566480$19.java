/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev614087.app1006563;

import android.widget.Toast;

final class Audio566480$19
  implements Runnable
{
  final Audio566480 audio;

  Audio566480$19(Audio566480 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
