/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast; post
 * it to the main thread from a worker.
 */
package com.mivorio.dev614087.app1006563;

import android.widget.Toast;

/**
 * Toast needs a thread with a Looper, normally the main thread, so run this there.
 */
final class NoTrackRunnable implements Runnable
{
    private final Audio566421 owner;

    NoTrackRunnable(Audio566421 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
