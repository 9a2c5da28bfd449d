package com.vaadin.draiv.headless;

import com.vaadin.draiv.interaction.Interaction;

import java.time.Instant;
import java.util.List;

/**
 * The outcome of one run - scheduled or manual. SUCCESS means the script completed, no
 * guard denial was recorded and no uncaught error was captured along the way.
 */
public record RunRecord(
        String runId,
        String scriptName,
        String runAsLabel,
        RunRecord.Trigger trigger,
        Instant startedAt,
        Instant finishedAt,
        RunRecord.Status status,
        String failureDetail,
        List<Interaction> trail
) {

    /**
     * TIMER for scheduled starts, MANUAL for user-started runs.
     */
    public enum Trigger {TIMER, MANUAL}

    /**
     * FAILED covers denials, script errors and captured errors; failureDetail stays null on
     * SUCCESS.
     */
    public enum Status {SUCCESS, FAILED}
}
