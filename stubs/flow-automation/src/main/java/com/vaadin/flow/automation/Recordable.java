/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** A component that reports its user's acts (client-originated events) to a recording. */
public interface Recordable {

    /** Starts reporting to {@code session}; every listener registration goes to {@link RecordingSession#track}. */
    void record(RecordingSession session);
}
