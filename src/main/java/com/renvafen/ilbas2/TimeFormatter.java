/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.renvafen.ilbas2;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 83000 gives "1:23".
     */
    static String format(int milliseconds) {
        // Leftover milliseconds are dropped: 83999 also gives "1:23".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
