/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import java.util.List;

/**
 * The outcome of {@link Automation#invoke}.
 *
 * @param result  what the operation returned (a read's value), or null
 * @param reasons why it failed, empty on success
 * @param detail  a one-line account of what happened
 */
public record ActOutcome(boolean ok, Object result, List<Reason> reasons, String detail) {

    /** A machine-readable reason, such as {@code disabled} or {@code read-only}, with its detail. */
    public record Reason(String code, String detail) {
    }

    public static ActOutcome ok(Object result) {
        return new ActOutcome(true, result, List.of(), "ok");
    }

    public static ActOutcome failed(String code, String detail) {
        return new ActOutcome(false, null, List.of(new Reason(code, detail)), code + ": " + detail);
    }
}
