/*
 * Static helpers on android.net.Uri: scheme tests, decoding for display, phone-number cleanup and
 * truncation of long text.
 */
package com.mivorio.dev614087.app1006563;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Classifies and tidies the links a page opens.
 */
final class LinkUtils {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private LinkUtils() {
    }

    static boolean isWebLink(Uri uri) {
        // The scheme is compared case-insensitively, so "HTTP" counts, and a URI without a scheme
        // gives false.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Keeps only the dialable characters of a tel: number. */
    static Uri cleanUri(Uri uri) {
        return Uri.fromParts(uri.getScheme(), PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // Only a missing scheme or one of file, about, data and javascript returns true, and these
        // names are compared case-sensitively.
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme);
    }

    static String formatForDisplay(String text) {
        // Text longer than 60 characters is cut to 59 characters plus an ellipsis, so the result
        // never exceeds 60: a 75-character link becomes 59 characters and the ellipsis.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
