package com.mivorio.dev681525.app832862;

/**
 * What a playlist manager is doing or last did. The managers keep it in their shared preferences
 * and broadcast it with their errors.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
