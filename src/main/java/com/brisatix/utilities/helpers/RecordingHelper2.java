package com.brisatix.utilities.helpers;

/**
 * Unused alternative recorder; only its start-up call is kept (RecordingHelper does the recording).
 */
public class RecordingHelper2 {

    /**
     * Empty body: calls have no effect, so they can stay in start-up.
     */
    public static void initInstance() {
    }
}
