/*
 * Looks up the application's display label for texts that name the app. getAppNameResId reads the
 * label's string resource id from ApplicationInfo, and getAppName turns that id into text, falling
 * back to the package manager's loaded label when the id is 0.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;

/**
 * The app's name, for texts such as "listening to".
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource id of the app's label, 0 if the label is not a resource.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the id getAppNameResId gave.
     */
    static String getAppName(Context context, int nameId) {
        if (nameId != 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
