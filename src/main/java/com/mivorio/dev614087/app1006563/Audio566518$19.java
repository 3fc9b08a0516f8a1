/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566518$19 implements java.lang.Runnable {
    Audio566518$19(com.mivorio.dev614087.app1006563.Audio566518 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        android.widget.Toast.makeText(audio, com.mivorio.dev614087.app1006563.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    final com.mivorio.dev614087.app1006563.Audio566518 audio;
}
