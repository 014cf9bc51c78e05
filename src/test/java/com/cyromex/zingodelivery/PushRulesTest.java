/*
 * The rules a queued mission push rests on: it runs only for the session it was queued in and
 * while fresh, retries are bounded, and its notification tells the mission's day and window.
 */
package com.cyromex.zingodelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyromex.zingodelivery.Common.DriverPushCore;
import com.cyromex.zingodelivery.Common.DriverPushText;
import com.cyromex.zingodelivery.Common.DriverPushWorkPolicy;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Runs without Robolectric: it calls the static policy and text methods directly with fixed
 * clocks. Freshness is checked one minute and sixteen minutes after queueing, and one millisecond
 * before. The notification text is built for a fixed Rome evening, so the mission day relative to
 * it is known.
 */
public class PushRulesTest {

    @Test
    public void queuedPushRunsOnlyForItsSessionWhileFresh() {
        DriverPushCore.SessionSnapshot session = new DriverPushCore.SessionSnapshot(3, "11", "t", true, null);
        long queued = 1_000_000L;
        assertTrue(DriverPushWorkPolicy.canExecute(3, queued, queued + 60_000, session));
        // The first argument must match the snapshot's first value, 3; a 2 is refused under the
        // same timing.
        assertFalse(DriverPushWorkPolicy.canExecute(2, queued, queued + 60_000, session));
        assertFalse(DriverPushWorkPolicy.canExecute(3, queued, queued + 16 * 60_000, session));
        // A current time earlier than the queue time is refused.
        assertFalse(DriverPushWorkPolicy.canExecute(3, queued, queued - 1, session));
        assertFalse(DriverPushWorkPolicy.canExecute(3, queued, queued + 1,
                new DriverPushCore.SessionSnapshot(3, null, null, false, null)));
        assertTrue(DriverPushWorkPolicy.shouldRetry(0, queued, queued + 1));
        // A retry count of 0 allows a retry and one of 4 does not; at sixteen minutes none is
        // allowed, whatever the count.
        assertFalse(DriverPushWorkPolicy.shouldRetry(4, queued, queued + 1));
        assertFalse(DriverPushWorkPolicy.shouldRetry(0, queued, queued + 16 * 60_000));
    }

    @Test
    public void notificationTellsMissionDayAndWindow() {
        // 23:30 on 10 March in Rome, so a mission on 11 March is "domani".
        long now = ZonedDateTime.of(2026, 3, 10, 23, 30, 0, 0, ZoneId.of("Europe/Rome")).toInstant().toEpochMilli();
        // The window "9:00-11:30" comes back as "09:00 – 11:30", with the hour padded and an en
        // dash between the times.
        DriverPushText text = DriverPushText.of("2026-03-11", "9:00-11:30", now);
        assertEquals("Nuova missione · domani", text.title);
        assertEquals("Consegna domani, fascia 09:00 – 11:30. Tocca per aprire i dettagli della missione.", text.body);
        // Without a date the day part is left out of the body.
        assertEquals("Consegna fascia 09:00 – 11:30. Tocca per aprire i dettagli della missione.",
                DriverPushText.of(null, "09:00-11:30", now).body);
        // assertSame requires the shared DEFAULT instance itself, not just equal text.
        assertSame(DriverPushText.DEFAULT, DriverPushText.of("", null, now));
    }
}
