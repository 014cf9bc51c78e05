/*
 * Maps a status code to a tone: 2 and 6 need action, 3 to 5 are in progress, 7 is done, anything
 * else, null included, is neutral.
 */
package com.cyromex.zingodelivery.Common;

/** Single semantic tone per mission status code. */
public enum LuceStatusTone {
    ACTION, PROGRESS, DONE, WARNING, NEUTRAL;

    public static LuceStatusTone of(String statusValue) {
        if ("2".equals(statusValue) || "6".equals(statusValue)) return ACTION;
        if ("3".equals(statusValue) || "4".equals(statusValue) || "5".equals(statusValue)) return PROGRESS;
        if ("7".equals(statusValue)) return DONE;
        return NEUTRAL;
    }
}
