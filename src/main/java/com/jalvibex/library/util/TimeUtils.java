package com.jalvibex.library.util;

public class TimeUtils {
    /** Orders two times, earliest first. */
    public static int compare(long first, long second) {
        // Negative when first is earlier and zero when the two are equal. Long.compare avoids the
        // overflow of first - second.
        return Long.compare(first, second);
    }

    private TimeUtils() {
    }
}
