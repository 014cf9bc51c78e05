/*
 * Turns a downloaded update manifest and the installed version code into a decision of none,
 * optional or required, and decides whether an optional prompt is still snoozed. decide parses the
 * JSON body and checks the package id, version codes, version name and link, and returns the
 * shared NONE decision for any bad input instead of throwing. qualifyUrl is used both while
 * deciding and again before a link is opened. Everything is static and keeps no state.
 */
package com.cyromex.zingodelivery.Common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

public final class DriverAppUpdatePolicy {

    public static final String PACKAGE = "example.vendor.driver";
    public static final String MANIFEST_URL = System.getProperty("driver.update.manifest",
            "https://app.vendor.example/driver/versione.json");
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, compared against the stored snooze time in
     * shouldShow.
     */
    public static final long SNOOZE_MS = 24L * 60L * 60L * 1000L;
    /**
     * 6 h = 21,600,000 ms between manifest checks, measured by the runtime on an elapsed-time
     * clock.
     */
    public static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * decide compares this limit with the body's length in chars, while the fetch limits raw bytes
     * to the same number.
     */
    public static final int MAX_BYTES = 4096;

    public static final String HOST = "app.vendor.example";
    public static final String PATH_PREFIX = "/driver/";

    public enum Kind {NONE, OPTIONAL, REQUIRED}

    public static final class Decision {
        public final Kind kind;
        public final int versionCode;
        public final String versionName;
        public final String url;

        private Decision(Kind kind, int versionCode, String versionName, String url) {
            this.kind = kind;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
        }

        /**
         * Returned for every rejected or up-to-date case; its url is null, so callers must check
         * kind before using the link.
         */
        static final Decision NONE = new Decision(Kind.NONE, 0, "", null);
    }

    private DriverAppUpdatePolicy() {
    }

    public static Decision decide(String body, int installed) {
        if (body == null || body.length() > MAX_BYTES || installed < 1) {
            return Decision.NONE;
        }
        try {
            final JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return Decision.NONE;
            }
            final JsonObject manifest = element.getAsJsonObject();
            if (!PACKAGE.equals(string(manifest, "app"))) {
                return Decision.NONE;
            }
            final int latest = integer(manifest, "versionCode");
            // A missing minVersionCode forces nothing, but one that is present and invalid becomes
            // -1 and rejects the whole manifest.
            final int required = manifest.has("minVersionCode")
                    ? integer(manifest, "minVersionCode") : 0;
            final String name = string(manifest, "versionName");
            final String url = qualifyUrl(string(manifest, "url"));
            // Rejects inconsistent manifests, such as latest 10 with minimum 12, and names over 20
            // chars or with anything besides letters, digits, dot and hyphen.
            if (latest < 1 || required < 0 || required > latest || name == null || name.isEmpty()
                    || name.length() > 20 || !name.matches("[0-9A-Za-z.\\-]+") || url == null) {
                return Decision.NONE;
            }
            // With latest 10 and minimum 7: installed 5 gives REQUIRED, installed 8 gives
            // OPTIONAL, and installed 10 or 11 gives NONE.
            if (installed < required) {
                return new Decision(Kind.REQUIRED, latest, name, url);
            }
            if (installed < latest) {
                return new Decision(Kind.OPTIONAL, latest, name, url);
            }
            return Decision.NONE;
        } catch (RuntimeException invalid) {
            return Decision.NONE;
        }
    }

    /**
     * An optional prompt stays hidden only while the snooze is for this same versionCode and less
     * than SNOOZE_MS old. A clock set back before snoozedAt shows it again.
     */
    public static boolean shouldShow(Decision decision, int snoozedVersion, long snoozedAt, long now) {
        if (decision == null || decision.kind == Kind.NONE) {
            return false;
        }
        if (decision.kind == Kind.REQUIRED) {
            return true;
        }
        return snoozedVersion != decision.versionCode
                || now < snoozedAt || now - snoozedAt >= SNOOZE_MS;
    }

    public static String qualifyUrl(String value) {
        if (value == null || value.length() > 300) {
            return null;
        }
        try {
            final URI uri = new URI(value);
            final String path = uri.getRawPath();
            // The raw path may not contain percent escapes or dot-dot, so what is checked here is
            // exactly the path that gets opened.
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || path == null || !path.startsWith(PATH_PREFIX) || path.contains("..")
                    || path.contains("%")) {
                return null;
            }
            final String name = path.substring(PATH_PREFIX.length());
            // A slash fails the character class, so only one file name may follow the prefix:
            // /driver/app-1.2.apk passes, /driver/x/app.apk does not.
            if (!name.matches("[A-Za-z0-9._\\-]{1,80}\\.apk")) {
                return null;
            }
            return uri.toString();
        } catch (Exception invalid) {
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        final JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    private static int integer(JsonObject object, String name) {
        final JsonElement element = object.get(name);
        if (element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isNumber()) {
            final double value = element.getAsDouble();
            // Only whole numbers from 0 to 2,100,000,000 pass, so the cast cannot overflow. 3.5 or
            // -2 gives -1, which decide rejects.
            if (value == Math.rint(value) && value >= 0 && value <= 2_100_000_000D) {
                return (int) value;
            }
        }
        return -1;
    }
}
