/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev614087.app1006563;

import android.widget.Toast;

final class Audio566534$19
    implements Runnable
{

    final Audio566534 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio566534$19(final Audio566534 audio)
    {
        this.audio = audio;
    }
}
