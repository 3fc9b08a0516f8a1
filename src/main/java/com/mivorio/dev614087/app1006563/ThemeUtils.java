/*
 * Static helpers that read colours and resource ids from themes and choose text colours by the
 * background's luminance. contrastColor and getSecondaryTextColor share isDark, so primary and
 * secondary text always switch between light and dark styles at the same threshold.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours for the player controls, taken from the activity theme and the toolbar's theme overlay.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute such as colorPrimary holds, 0 if none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // A TypedArray must be recycled after use; the colour is copied out first.
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute such as toolbar_theme refers to, 0 if it is unset.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The background colour of a theme style.
     */
    static int getThemeBackgroundColor(Context context, int styleRes) {
        // This overload reads the attribute from the given style resource, not from the context's
        // current theme.
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.colorBackground });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Primary text colour on the given background: white on dark, near-black on light.
     */
    static int contrastColor(int background) {
        // Alpha 0xDE is 222 of 255, about 87% opaque black.
        return isDark(background) ? Color.WHITE : 0xDE000000;
    }

    /**
     * Secondary text colour on the given background: the given colour, dimmed as Material dims
     * secondary text there.
     */
    static int getSecondaryTextColor(int background, int color) {
        // Alpha 0xB3 is 179 of 255, about 70% on dark backgrounds; 0x8A is 138, about 54% on light
        // ones. The colour's own RGB is kept.
        return ColorUtils.setAlphaComponent(color, isDark(background) ? 0xB3 : 0x8A);
    }

    private static boolean isDark(int color) {
        // Luminance runs from 0 for black to 1 for white; e.g. #212121 gives about 0.015, so it
        // counts as dark and gets white text.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }
}
