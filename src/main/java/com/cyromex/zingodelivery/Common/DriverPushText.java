/*
 * Title and body of a mission notification, in Italian. of builds them from the mission's day
 * (scheduled_at, told as "oggi", "domani" or a short date relative to now in Rome) and its window
 * (scheduled_time); with neither readable it gives DEFAULT.
 */
package com.cyromex.zingodelivery.Common;

public final class DriverPushText {
    public static final DriverPushText DEFAULT = new DriverPushText(
            "Nuova missione", "Tocca per aprire i dettagli della missione.");

    public final String title;
    public final String body;

    private DriverPushText(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public static DriverPushText of(String scheduledAt, String scheduledTime, long nowMillis) {
        String day = LuceMissionFeed.dayLabel(scheduledAt, LuceMissionFeed.today(nowMillis));
        String window = LuceMissionFeed.window(scheduledTime);
        if (day.isEmpty() && window.isEmpty()) return DEFAULT;
        String when = day.isEmpty() ? "fascia " + window
                : window.isEmpty() ? day : day + ", fascia " + window;
        return new DriverPushText(day.isEmpty() ? DEFAULT.title : "Nuova missione · " + day,
                "Consegna " + when + ". Tocca per aprire i dettagli della missione.");
    }
}
