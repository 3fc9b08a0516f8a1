/*
 * Starts ACTION_VIEW or ACTION_SENDTO intents for URIs. openUrl works from any Context because it
 * adds FLAG_ACTIVITY_NEW_TASK, while tryOpen needs an Activity and turns a missing handler into a
 * false result.
 */
package com.mivorio.dev614087.app1006563;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps.
 */
final class ExternalLinks {
    private ExternalLinks() {
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static boolean tryOpen(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** An smsto: link addresses a new message; an sms: link is viewed. */
    static Intent createIntent(Uri uri, String scheme) {
        // Any scheme other than smsto, including null, gives a VIEW intent.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
