/*
 * Names the steps of loading, expanding and saving a playlist, each with an in-progress value, a
 * result value and error and cancelled values.
 */
package com.soltazo.alkahf;

/**
 * What the playlist manager is doing or last did. The names are stored in preferences, so renaming
 * one breaks reading values stored by earlier runs.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
