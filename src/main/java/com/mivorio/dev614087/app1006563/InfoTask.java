package com.mivorio.dev614087.app1006563;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups, so that a screen keeps whichever one runs in one field
 * and can cancel it.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
