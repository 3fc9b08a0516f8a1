/*
 * Values are persisted by name, so renaming a constant makes an old stored value no longer match
 * it.
 */
package com.mivorio.dev614087.app1006563;

/**
 * The last step a playlist manager took, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
