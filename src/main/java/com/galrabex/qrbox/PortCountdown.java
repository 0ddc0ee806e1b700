/*
 * Turns a server end time into epoch milliseconds, then formats the time left against a given now
 * as a countdown label. The two calls are chained: endTimeMillis produces the value that label
 * consumes.
 */
package com.galrabex.qrbox;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class PortCountdown {
    /**
     * End times are read as Vietnam local time, whatever the device's zone.
     */
    private static final ZoneId SERVER_ZONE = ZoneId.of("Asia/Ho_Chi_Minh");
    private static final DateTimeFormatter SQL_DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ROOT);

    private PortCountdown() {}

    /**
     * A string that does not match the pattern throws DateTimeParseException.
     */
    static long endTimeMillis(String endTime) {
        return LocalDateTime.parse(endTime, SQL_DATE)
                .atZone(SERVER_ZONE)
                .toInstant()
                .toEpochMilli();
    }

    static String label(long endTimeMillis, long nowMillis) {
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms gives
        // 1. A past end time clamps to 0.
        long remaining = Math.max(0L, (endTimeMillis - nowMillis + 999L) / 1000L);
        if (remaining == 0L) return "Đang chờ thiết bị tắt";
        // Hours are not wrapped at 24, so 3725 s shows 01:02:05 and 90000 s shows 25:00:00.
        return String.format(
                Locale.ROOT,
                "Đang chạy · %02d:%02d:%02d",
                remaining / 3600L,
                (remaining / 60L) % 60L,
                remaining % 60L);
    }
}
