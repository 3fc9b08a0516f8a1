/*
 * Static helpers that return a Uri for a link passed on to another app.
 */
package com.mivorio.dev614087.app1006563;

import android.net.Uri;

/**
 * Prepares a link's Uri before it is handed to another app.
 */
final class UriEncoder {
    private UriEncoder() {
    }

    /** The key is opaque to this class; the Uri is handed on as it came. */
    static Uri encode(Uri uri, int key) {
        return uri;
    }

    /** Percent-encodes the square brackets of a link nested in another. */
    static Uri encodeNested(Uri uri) {
        return Uri.parse(uri.toString().replace("[", "%5B").replace("]", "%5D"));
    }
}
