/*
 * Stand-in for Capacitor's runtime (not the real library, which can't be had here): the app's
 * Capacitor configuration, which holds nothing that this project reads.
 */
package com.getcapacitor;

import android.content.Context;

public class CapConfig {

    public static CapConfig loadDefault(Context context) {
        // Reads nothing here, whereas Capacitor loads capacitor.config.json from the app's assets.
        return new CapConfig();
    }
}
