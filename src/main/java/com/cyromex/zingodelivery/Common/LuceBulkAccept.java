/*
 * Chooses the next action of a bulk-accept loop from the current page state, with no side effects.
 */
package com.cyromex.zingodelivery.Common;

/**
 * Pure policy for the bulk-accept sequence. It knows no Android type; it decides
 * the next step from the current page state.
 */
public final class LuceBulkAccept {

    private LuceBulkAccept() {}

    public enum Step {
        NONE,
        ACCEPT,
        NEXT_ACCEPTED,
        NEXT_SKIPPED,
        STOP
    }

    /**
     * Precedence: hidden or finished gives NONE, a user advance gives STOP, and only then the
     * trimmed button text decides; null text counts as empty. For example, text " 2 " with
     * acceptCompleted false gives ACCEPT.
     */
    public static Step decide(boolean visible,
                              String acceptButtonText,
                              boolean acceptCompleted,
                              boolean userAdvanced,
                              boolean finished) {
        if (!visible || finished) return Step.NONE;
        if (userAdvanced) return Step.STOP;
        String button = acceptButtonText == null ? "" : acceptButtonText.trim();
        if (!acceptCompleted) {
            // Only the accept label leads to an accept; anything else skips to the next mission.
            return "2".equals(button) ? Step.ACCEPT : Step.NEXT_SKIPPED;
        }
        // After the accept completed, only the follow-up label proceeds; anything else stops.
        return "3".equals(button) ? Step.NEXT_ACCEPTED : Step.STOP;
    }
}
