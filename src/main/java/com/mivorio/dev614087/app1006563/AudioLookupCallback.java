/*
 * Two-method listener: a lookup reports its StreamStats through onResult and a failure also
 * through onError with a negative code, so one object handles both.
 */
package com.mivorio.dev614087.app1006563;

/**
 * Receives the outcome of an HtmlInfoTask on the main thread. onError, when it comes, comes first;
 * onResult always follows.
 */
interface AudioLookupCallback {
    void onResult(StreamStats info);

    /**
     * @param url the stream URL that was looked up
     * @param code -1 when the server sent no 7.html status line, -2 when it could not be reached,
     *             -3 when it answered with an HTTP error
     */
    void onError(String url, int code);
}
