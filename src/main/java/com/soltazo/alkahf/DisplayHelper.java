/*
 * Both values come from resources, so resource qualifiers such as screen size can give them
 * different values without any change to the code.
 */
package com.soltazo.alkahf;

import android.content.Context;

/**
 * Display settings read from the app's resources.
 */
public final class DisplayHelper {
    private DisplayHelper() {
    }

    static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.uses_adaptive_columns);
    }

    /**
     * The width, in pixels, that a grid's columns share at its initial column count.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
