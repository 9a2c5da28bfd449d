/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.shared.Registration;

/** Receives the acts that {@link Recordable}s observe. */
public interface RecordingSession {

    void record(RecordedCall call);

    /** Keeps a listener registration so it is removed when the recording stops. */
    void track(Registration registration);
}
