/*
 * Turns a flat list of missions into the ordered rows of a two-tab screen and formats the text
 * each card shows. Callers first compute today's ISO day and minute of day with today() and
 * minutesOfDay(); summary() then counts the tab badges, and build() splits missions by scheduled()
 * and groups them into stops through LuceMissionGroups.group, sorted by day and window start.
 * section() maps raw status codes to sections, while day() and start() supply the sort keys, with
 * "9999" and 1440 pushing missing values last. The formatting helpers (timing, dayLabel, pay,
 * distance, facts) keep no state and share only immutable patterns and name tables.
 */
package com.cyromex.zingodelivery.Common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Priority-first view of the accepted Luce missions.
 *
 * What is already accepted and carried goes on top, then what has to be
 * picked up, then what waits to be accepted. Day and time window stay visible
 * on each card. Missions for another day are set aside behind a second tab.
 * Pure logic, no Android types, no clocks; every caller passes the day and the
 * minute of day explicitly.
 */
public final class LuceMissionFeed {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LuceMissionFeed() {
    }

    /** Priority sections, most urgent on top. */
    public enum Section {
        IN_PROGRESS("In corso"),
        TO_PICKUP("Da ritirare"),
        TO_ACCEPT("Da accettare"),
        OTHER("Altre missioni");

        /**
         * Italian header shown on the SECTION row.
         */
        public final String title;

        Section(String title) {
            this.title = title;
        }
    }

    /** The two screen tabs: today's priorities versus upcoming missions. */
    public enum Tab {
        TODAY,
        SCHEDULED
    }

    /** Row kinds the screen renders; the order of the list is the order on screen. */
    public enum Kind {
        SECTION,
        DAY,
        BULK,
        CARD
    }

    /**
     * One screen row. SECTION rows fill section and count, DAY rows fill day and count, BULK rows
     * fill group and the number of ids to accept, and CARD rows fill group and mission with count
     * 0. Fields a kind does not use stay null.
     */
    public static final class Item {
        public final Kind kind;
        public final Section section;
        public final int count;
        public final LuceMissionGroups.Group group;
        public final LuceMissionGroups.Mission mission;
        public final String day;

        Item(Kind kind, Section section, int count,
                LuceMissionGroups.Group group, LuceMissionGroups.Mission mission) {
            // Rows of the today tab carry no day header, so day stays null.
            this(kind, section, count, group, mission, null);
        }

        Item(Kind kind, Section section, int count,
                LuceMissionGroups.Group group, LuceMissionGroups.Mission mission, String day) {
            this.kind = kind;
            this.section = section;
            this.count = count;
            this.group = group;
            this.mission = mission;
            this.day = day;
        }
    }

    public static final class Timing {
        /** Time window, drop-off limit, day label, or "Orario da definire". */
        public final String main;
        /** Day label or, when late on today, how late. Empty when useless. */
        public final String sub;
        /**
         * True only when the card must be flagged as past its window or drop-off limit on today's
         * date.
         */
        public final boolean late;

        Timing(String main, String sub, boolean late) {
            this.main = main;
            this.sub = sub;
            this.late = late;
        }
    }

    /** Tag and note chips drawn from the request notes. */
    public static final class Facts {
        public final List<String> tags;
        public final String note;

        Facts(List<String> tags, String note) {
            this.tags = tags;
            this.note = note;
        }
    }

    /** Counters for the two tab badges. */
    public static final class Summary {
        public final int today;
        public final int scheduled;
        /** Scheduled missions still waiting to be accepted. */
        public final int scheduledToAccept;
        /**
         * Earliest ISO day among scheduled missions still to accept, or null when there are none.
         */
        public final String firstToAcceptDay;
        /**
         * Earliest ISO day among all scheduled missions, or null when the scheduled tab is empty.
         */
        public final String firstScheduledDay;

        Summary(int today, int scheduled, int scheduledToAccept,
                String firstToAcceptDay, String firstScheduledDay) {
            this.today = today;
            this.scheduled = scheduled;
            this.scheduledToAccept = scheduledToAccept;
            this.firstToAcceptDay = firstToAcceptDay;
            this.firstScheduledDay = firstScheduledDay;
        }
    }

    /**
     * Trims the code first, so " 3 " lands in TO_PICKUP. "4", "5" and "6" are in progress and "2"
     * is to accept; null, blank and any unknown code fall into OTHER.
     */
    public static Section section(String status) {
        switch (status == null ? "" : status.trim()) {
            case "3":
                return Section.TO_PICKUP;
            case "4":
            case "5":
            case "6":
                return Section.IN_PROGRESS;
            case "2":
                return Section.TO_ACCEPT;
            default:
                return Section.OTHER;
        }
    }

    /**
     * Operational timezone. ISO dates formatted in it compare correctly as
     * strings, matching {@link #day(String)}.
     */
    public static final TimeZone ROME = TimeZone.getTimeZone("Europe/Rome");

    /**
     * Locale.ROOT keeps the digits ASCII, so the result compares as a string against the output of
     * day().
     */
    public static String today(long epochMillis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(ROME);
        return f.format(new Date(epochMillis));
    }

    /**
     * Minute of day in Rome, from 0 to 1439; 14:05 gives 14 * 60 + 5 = 845. This is the nowMinutes
     * value that timing() expects.
     */
    public static int minutesOfDay(long epochMillis) {
        Calendar c = Calendar.getInstance(ROME, Locale.ITALY);
        c.setTimeInMillis(epochMillis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Milliseconds from now until tomorrow 00:00 in the operational timezone:
     * the next moment anything on the screen can change. Clamped to at least one
     * second so a caller never re-runs in a loop.
     */
    public static long millisToMidnight(long epochMillis) {
        // Moving the date forward and then zeroing the time fields in the Rome calendar lands on
        // the next local midnight, even on days that last 23 or 25 hours.
        Calendar c = Calendar.getInstance(ROME, Locale.ITALY);
        c.setTimeInMillis(epochMillis);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return Math.max(1000L, c.getTimeInMillis() - epochMillis);
    }

    /**
     * True only for a mission that is not in progress, has a day, and has a day after today. A
     * null mission or a null today always yields false, so the mission stays on the today tab. ISO
     * day strings compare lexicographically in calendar order.
     */
    public static boolean scheduled(LuceMissionGroups.Mission mission, String today) {
        // In-progress work is never "upcoming" even when its date has slipped
        // to a later day: it still belongs to the today tab, on top.
        if (mission == null || section(mission.status) == Section.IN_PROGRESS) return false;
        String d = day(mission.date);
        // Accepted work with no day is not upcoming either: it surfaces on the
        // today tab instead of hiding behind the second one.
        return !d.equals("9999") && today != null && d.compareTo(today) > 0;
    }

    /**
     * Counts everything in one pass. Every entry that scheduled() rejects counts toward today, and
     * the earliest days are found by plain string comparison of ISO days.
     */
    public static Summary summary(List<LuceMissionGroups.Mission> missions, String today) {
        int todayCount = 0;
        int scheduledCount = 0;
        int scheduledToAccept = 0;
        String firstToAccept = null;
        String firstScheduled = null;
        if (missions != null) {
            for (LuceMissionGroups.Mission mission : missions) {
                if (!scheduled(mission, today)) {
                    todayCount++;
                    continue;
                }
                scheduledCount++;
                String d = day(mission.date);
                // d is never "9999" here, because scheduled() already excluded missions without a
                // day.
                if (firstScheduled == null || d.compareTo(firstScheduled) < 0) {
                    firstScheduled = d;
                }
                if (section(mission.status) == Section.TO_ACCEPT) {
                    scheduledToAccept++;
                    if (firstToAccept == null || d.compareTo(firstToAccept) < 0) {
                        firstToAccept = d;
                    }
                }
            }
        }
        return new Summary(todayCount, scheduledCount, scheduledToAccept,
                firstToAccept, firstScheduled);
    }

    /**
     * Rows for the given tab: only today's priorities, or upcoming missions
     * grouped by nearest day.
     */
    public static List<Item> build(List<LuceMissionGroups.Mission> missions, String today, Tab tab) {
        // A mission is kept when its scheduled() result matches the tab, so each mission lands on
        // exactly one of the two tabs.
        List<LuceMissionGroups.Mission> selected = new ArrayList<>();
        if (missions != null) {
            for (LuceMissionGroups.Mission mission : missions) {
                if (scheduled(mission, today) == (tab == Tab.SCHEDULED)) selected.add(mission);
            }
        }
        if (tab == Tab.TODAY) {
            // The today tab reuses the section-first layout of the one-argument build.
            return build(selected);
        }
        List<Item> items = new ArrayList<>();
        // ISO day keys sort correctly as strings; groups inside a day by window.
        TreeMap<String, List<LuceMissionGroups.Mission>> byDay = new TreeMap<>();
        for (LuceMissionGroups.Mission mission : selected) {
            String d = day(mission.date);
            // Creates the day's list the first time that day is seen, keeping input order within
            // the day.
            if (!byDay.containsKey(d)) byDay.put(d, new ArrayList<>());
            byDay.get(d).add(mission);
        }
        for (Map.Entry<String, List<LuceMissionGroups.Mission>> e : byDay.entrySet()) {
            // Grouping is done per day, so a stop never spans two day headers.
            List<LuceMissionGroups.Group> groups = LuceMissionGroups.group(e.getValue());
            // List.sort is stable, so stops with the same window start keep their first-occurrence
            // order. Windowless stops get 1440 and sink to the end of their day.
            groups.sort((a, b) -> Integer.compare(start(a.window), start(b.window)));
            // The DAY header counts every mission of that day; it belongs to no priority section,
            // so it is given OTHER.
            items.add(new Item(Kind.DAY, Section.OTHER, e.getValue().size(), null, null, e.getKey()));
            for (LuceMissionGroups.Group group : groups) {
                // Only a confirmable group may offer the one-tap bulk accept:
                // at least two missions waiting there.
                if (group.toAccept().size() >= 2) {
                    items.add(new Item(Kind.BULK, Section.TO_ACCEPT,
                            group.toAccept().size(), group, null, e.getKey()));
                }
                for (LuceMissionGroups.Mission mission : group.missions) {
                    // Each scheduled card keeps the section of its own status, because a single
                    // day can mix statuses.
                    items.add(new Item(Kind.CARD, section(mission.status), 0, group, mission, e.getKey()));
                }
            }
        }
        return items;
    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, which makes Sunday index 0.
     */
    private static final String[] WEEKDAYS = {
            "domenica", "lunedì", "martedì", "mercoledì",
            "giovedì", "venerdì", "sabato"
    };
    /**
     * Indexed by Calendar.MONTH, which is zero-based.
     */
    private static final String[] MONTHS_LONG = {
            "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre"
    };

    /** Day header of the upcoming tab: "Domani · giovedì 31", "Lunedì 3 agosto". */
    public static String dayTitle(String date, String today) {
        // Only the first yyyy-MM-dd found in the string is used. A string without one gets the
        // "Senza data" header.
        Calendar c = calendar(date);
        if (c == null) return "Senza data";
        String weekday = WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
        int num = c.get(Calendar.DAY_OF_MONTH);
        // dayLabel decides whether the date is tomorrow. Tomorrow drops the month ("Domani ·
        // giovedì 31"); any other day capitalises the weekday and adds the long month name.
        if ("domani".equals(dayLabel(date, today))) {
            return "Domani · " + weekday + " " + num;
        }
        return capital(weekday) + " " + num + " " + MONTHS_LONG[c.get(Calendar.MONTH)];
    }

    /**
     * Inline day phrase for the card's time line: "domani" or "giovedì 31
     * agosto". Unlike {@link #dayLabel} it never emits "oggi".
     */
    public static String dayInText(String date, String today) {
        // Tomorrow is checked first, so it reads "domani" rather than a full date. A string
        // without a parsable date gives "".
        if ("domani".equals(dayLabel(date, today))) return "domani";
        Calendar c = calendar(date);
        if (c == null) return "";
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + c.get(Calendar.DAY_OF_MONTH) + " "
                + MONTHS_LONG[c.get(Calendar.MONTH)];
    }

    /**
     * Today-tab rows, built in one pass per section in enum order, so in-progress work is listed
     * first and OTHER last. Each non-empty section emits a SECTION header with its mission count,
     * then the cards of each stop. Empty sections emit nothing at all.
     */
    public static List<Item> build(List<LuceMissionGroups.Mission> missions) {
        List<Item> items = new ArrayList<>();
        if (missions == null) return items;
        for (Section section : Section.values()) {
            List<LuceMissionGroups.Mission> rows = new ArrayList<>();
            for (LuceMissionGroups.Mission mission : missions) {
                // section() returns exactly one value per mission, so no card appears twice.
                if (section(mission.status) == section) rows.add(mission);
            }
            if (rows.isEmpty()) continue;
            List<LuceMissionGroups.Group> groups = LuceMissionGroups.group(rows);
            // Groups by day, then by the start of their time window.
            groups.sort((a, b) -> {
                // Stops without a day compare as "9999" and follow the dated ones. Stops on the
                // same day fall back to the start of their window.
                int byDay = day(a.date).compareTo(day(b.date));
                return byDay != 0 ? byDay : Integer.compare(start(a.window), start(b.window));
            });
            items.add(new Item(Kind.SECTION, section, rows.size(), null, null));
            for (LuceMissionGroups.Group group : groups) {
                // Bulk accept is offered only inside the TO_ACCEPT section. toAccept() also drops
                // missions with a blank request id, so a stop of three with one blank id yields a
                // BULK count of 2.
                if (section == Section.TO_ACCEPT && group.toAccept().size() >= 2) {
                    items.add(new Item(Kind.BULK, Section.TO_ACCEPT,
                            group.toAccept().size(), group, null));
                }
                for (LuceMissionGroups.Mission mission : group.missions) {
                    items.add(new Item(Kind.CARD, section, 0, group, mission));
                }
            }
        }
        return items;
    }

    /** A time written H:MM or H.MM. */
    private static final Pattern TIME =
            Pattern.compile("(\\d{1,2})[:.](\\d{2})");

    /** Canonical yyyy-MM-dd anywhere inside a requested date string. */
    private static final Pattern DATE =
            Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");

    /**
     * Canonical yyyy-MM-dd part of the date, or "9999" (sorts last) when the
     * mission carries no day.
     */
    static String day(String date) {
        // Uses find(), so the date may sit inside a longer timestamp and only its date part is
        // returned. "9999" sorts after any real ISO day.
        Matcher matcher = date == null ? null : DATE.matcher(date);
        if (matcher != null && matcher.find()) {
            return matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }
        return "9999";
    }

    /** Minutes of day the window opens; windowless stops sort last within a date. */
    static int start(String window) {
        // Reads the first time in the string, so "07:30-09:00" gives 7 * 60 + 30 = 450. No time
        // gives 1440, which is after every real start.
        Matcher matcher = window == null ? null : TIME.matcher(window);
        if (matcher != null && matcher.find()) {
            return Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
        }
        return 24 * 60;
    }

    /** Minutes of day the window closes, or -1 when there is no usable end. */
    static int end(String window) {
        // -1 covers both a window with no end and a missing window, and timing() treats -1 as "no
        // limit".
        String end = LuceRouteVisits.windowEnd(window);
        return end == null ? -1 : LuceRouteVisits.minutes(end);
    }

    /** Time window for the card: "HH:MM – HH:MM", but only times that parse. */
    public static String window(String window) {
        if (window == null) return "";
        // Collects and zero-pads every time in the string, so "7.30 - 9.00" becomes "07:30 –
        // 09:00". Times in between are dropped, and text with no time at all is returned trimmed
        // as it is.
        Matcher m = TIME.matcher(window);
        List<String> times = new ArrayList<>();
        while (m.find()) {
            times.add(String.format(Locale.ROOT, "%02d:%s",
                    Integer.parseInt(m.group(1)), m.group(2)));
        }
        if (times.isEmpty()) return window.trim();
        if (times.size() == 1) return times.get(0);
        return times.get(0) + " – " + times.get(times.size() - 1);
    }

    /**
     * Short names indexed the same way as WEEKDAYS and MONTHS_LONG.
     */
    private static final String[] DAYS = {"dom", "lun", "mar", "mer", "gio", "ven", "sab"};
    private static final String[] MONTHS = {
            "gen", "feb", "mar", "apr", "mag", "giu",
            "lug", "ago", "set", "ott", "nov", "dic"
    };

    /** "oggi", "domani", "ieri", otherwise "sab 4 lug"; "" when the day is unknown. */
    public static String dayLabel(String date, String today) {
        String day = day(date);
        if (day.equals("9999")) return "";
        if (day.equals(today)) return "oggi";
        Calendar target = calendar(day);
        // today may be null or lack a date. The relative labels are then skipped and the short
        // weekday form is used.
        Calendar now = calendar(today);
        if (target == null) return "";
        if (now != null) {
            // Both calendars are UTC midnights, so the difference is an exact multiple of 86400000
            // ms. One day ahead gives 1 and "domani"; one day behind gives -1 and "ieri".
            long diff = Math.round((target.getTimeInMillis() - now.getTimeInMillis()) / 86400000d);
            if (diff == 1) return "domani";
            if (diff == -1) return "ieri";
        }
        return DAYS[target.get(Calendar.DAY_OF_WEEK) - 1] + " " + target.get(Calendar.DAY_OF_MONTH)
                + " " + MONTHS[target.get(Calendar.MONTH)];
    }

    /**
     * Builds a UTC calendar with every field cleared, so the time is exactly midnight and day
     * arithmetic is free of daylight-saving shifts. The month is reduced by one because Calendar
     * months start at 0.
     */
    private static Calendar calendar(String date) {
        Matcher m = date == null ? null : DATE.matcher(date);
        if (m == null || !m.find()) return null;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ITALY);
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)));
        return c;
    }

    /**
     * The card's time line. A mission still to accept or pick up whose window
     * already ended today is flagged late; a carried mission shows its
     * drop-off limit instead of the window.
     */
    public static Timing timing(String status, String date, String window,
            String today, int nowMinutes) {
        // slot and when are computed up front because both the in-progress path and the default
        // path use them.
        String slot = window(window);
        String when = dayLabel(date, today);
        int end = end(window);
        // The window already closed, on today's date.
        boolean overdue = day(date).equals(today) && end >= 0 && nowMinutes > end;
        // Shows the drop-off limit only for in-progress work with a usable end. For example, with
        // an end of 18:00 (1080) and now at 1000, remaining is 80, which is within 180, so it reads
        // "restano 1 h 20 min". At 700, remaining is 380 and it reads "oggi". At 1100 the mission is
        // overdue and reads "oltre la fascia di 20 min".
        if (section(status) == Section.IN_PROGRESS && end >= 0) {
            // A carried mission is late only past its drop-off limit today; a
            // different day only ever shows where it has to arrive.
            String limit = LuceRouteVisits.windowEnd(window);
            if (!day(date).equals(today)) {
                return new Timing("entro " + limit, when, false);
            }
            if (overdue) {
                return new Timing("entro " + limit,
                        "oltre la fascia di " + duration(nowMinutes - end), true);
            }
            int remaining = end - nowMinutes;
            return new Timing("entro " + limit,
                    remaining <= 180 ? "restano " + duration(remaining) : "oggi", false);
        }
        // slot is empty only when the window is null or blank. The capitalised day label, such as
        // "Domani", then takes the main line, or "Orario da definire" when the day is unknown too.
        if (slot.isEmpty()) {
            return new Timing(when.isEmpty() ? "Orario da definire" : capital(when), "", false);
        }
        String current = status == null ? "" : status.trim();
        // Only the raw statuses "2" and "3" can be late here. In-progress missions without an end
        // are never overdue, because overdue requires end >= 0.
        boolean late = overdue && ("2".equals(current) || "3".equals(current));
        return new Timing(slot, late ? "fascia scaduta" : when, late);
    }

    /** "15 min", "2 h", "2 h 20 min". */
    static String duration(int minutes) {
        // 15 gives "15 min", 120 gives "2 h", and 140 gives "2 h 20 min".
        if (minutes < 60) return minutes + " min";
        int h = minutes / 60;
        int m = minutes % 60;
        return m == 0 ? h + " h" : h + " h " + m + " min";
    }

    /**
     * Upper-cases only the first character, using Italian rules. An empty string is returned
     * unchanged.
     */
    private static String capital(String text) {
        return text.isEmpty() ? text
                : text.substring(0, 1).toUpperCase(Locale.ITALIAN) + text.substring(1);
    }

    /**
     * Human price for the card eyebrow, formatted with Locale.ITALY ("€ 3,50");
     * null when absent, unparsable or not positive.
     */
    public static String pay(String pay) {
        if (pay == null) return null;
        // The euro sign and spaces are stripped, so "3,50 €" becomes "3,50", then "3.50", and
        // finally prints as "€ 3,50".
        String raw = pay.trim().replace("€", "").replace(" ", "");
        if (raw.isEmpty()) return null;
        // A lone ',' is a decimal comma; a '.' is always a decimal point.
        if (raw.contains(",") && !raw.contains(".")) raw = raw.replace(',', '.');
        try {
            BigDecimal value = new BigDecimal(raw);
            // Zero is never a fee: hide it like an absent one.
            if (value.signum() <= 0) return null;
            // The Italian format uses a comma for decimals and a dot for thousands, with exactly
            // two fraction digits, so 12.5 prints "12,50".
            NumberFormat format = NumberFormat.getNumberInstance(Locale.ITALY);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            return "€ " + format.format(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Great-circle distance from the given position to the pickup; null when
     * either pair of coordinates is invalid.
     */
    public static String distance(double fromLat, double fromLng, double toLat, double toLng) {
        if (!valid(fromLat, fromLng) || !valid(toLat, toLng)) return null;
        // Haversine formula on a spherical Earth of radius 6371 km.
        double dLat = Math.toRadians(toLat - fromLat);
        double dLng = Math.toRadians(toLng - fromLng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(fromLat))
                * Math.cos(Math.toRadians(toLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // 0.34 km gives round(3.4) = 3, so "300 m"; 0.03 km rounds to 0 and is clamped to "100 m";
        // 0.96 km rounds to 10 and prints "1000 m". From 1 km up the value is rounded to whole
        // kilometres, so 2.6 prints "3 km".
        if (km < 1d) {
            // Under a kilometre, whole hundreds metres; never print "0 m".
            return "≈ " + Math.max(100, (int) (Math.round(km * 10) * 100L)) + " m dal ritiro";
        }
        return "≈ " + Math.round(km) + " km dal ritiro";
    }

    /**
     * Rejects NaN values, out-of-range values and the exact pair 0,0.
     */
    private static boolean valid(double lat, double lng) {
        return !Double.isNaN(lat) && !Double.isNaN(lng) && Math.abs(lat) <= 90
                && Math.abs(lng) <= 180 && (lat != 0d || lng != 0d);
    }

    /**
     * Structured facts from the free-text notes: tags for the pickup place and
     * the scannable things (floor, lift, intercom, staircase, interior), and the
     * remaining lines once, joined into one note.
     */
    public static Facts facts(String pickupPlace, String pickupNote, String deliveryNote,
            String note, boolean previewNotes) {
        // Builds tags from the pickup place and from recognised note lines, and collects every
        // other line once, in order, for the note.
        List<String> tags = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        String place = pickupPlace == null ? "" : pickupPlace.trim();
        // A literal "null" text counts as no place.
        if (!place.isEmpty() && !"null".equalsIgnoreCase(place)) {
            tags.add(capital(place));
        }
        // Delivery lines first, then general notes, pickup lines last.
        List<LuceNotes.Line> lines = new ArrayList<>(LuceNotes.parse(deliveryNote, "Consegna"));
        lines.addAll(LuceNotes.parse(note, "Note"));
        for (LuceNotes.Line line : lines) {
            String tag = tag(line);
            if (tag != null) {
                // At most four chips, the place included. A duplicate tag, compared ignoring case,
                // is dropped. A tag line beyond the cap is discarded rather than moved into the
                // note.
                if (tags.size() < 4 && !containsIgnoreCase(tags, tag)) tags.add(tag);
                continue;
            }
            // Phone lines never reach the note, whether they are labelled "Telefono" or are just a
            // bare number.
            if ("Telefono".equals(line.label) || phoneOnly(line.value)) continue;
            // Lines labelled "Consegna" or "Note" show only their value; any other label is kept
            // as "label: value".
            String text = "Consegna".equals(line.label)
                    || "Note".equals(line.label) ? line.value : line.label + ": " + line.value;
            if (!containsIgnoreCase(rest, text)) rest.add(text);
        }
        // Pickup lines are added only when previewNotes is set. They carry the "Al ritiro: "
        // prefix and never become chips.
        if (previewNotes) {
            for (LuceNotes.Line line : LuceNotes.parse(pickupNote, "Ritiro")) {
                if ("Telefono".equals(line.label) || phoneOnly(line.value)) continue;
                String text = "Al ritiro: " + ("Ritiro".equals(line.label)
                        || "Note".equals(line.label) ? line.value
                        : line.label + ": " + line.value);
                if (!containsIgnoreCase(rest, text)) rest.add(text);
            }
        }
        // The lines are joined with ". ". The note is an empty string when nothing remains.
        return new Facts(tags, String.join(". ", rest));
    }

    /** Normalised one-line phone, caught even when it arrives labelless. */
    static boolean phoneOnly(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        // An optional plus, a leading digit, at least five more digits or separators, and at least
        // six digits in all. "+12 345 678" matches, while "12-34" is too short.
        return trimmed.matches("\\+?[0-9][0-9 ./-]{5,}")
                && trimmed.replaceAll("[^0-9]", "").length() >= 6;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String existing : list) if (existing.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** Only facts worth scanning before ringing become chips; the rest stays a note line. */
    private static String tag(LuceNotes.Line line) {
        // The label is matched by prefix, ignoring case. For example, "Piano" with "3" gives "3°
        // piano", and "Ascensore" with "si" gives "Con ascensore". A label with no match returns
        // null, and the line stays note text.
        String key = line.label.toLowerCase(Locale.ITALIAN);
        String value = line.value.trim();
        String lower = value.toLowerCase(Locale.ITALIAN);
        if (key.startsWith("ascensore")) {
            if (lower.startsWith("no")) return "Senza ascensore";
            if (lower.startsWith("s") || lower.startsWith("y")) return "Con ascensore";
            return "Ascensore: " + value;
        }
        if (key.startsWith("piano")) {
            if (lower.equals("terra") || lower.equals("0")) return "Piano terra";
            if (lower.matches("\\d+")) return lower + "° piano";
            return "Piano " + value;
        }
        if (key.startsWith("citofono")) return "Citofono " + value;
        if (key.startsWith("scala")) return "Scala " + value;
        if (key.startsWith("interno")) return "Interno " + value;
        return null;
    }
}
