/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** A component does not have the capability asked for. */
public class CapabilityNotSupportedException extends RuntimeException {

    public CapabilityNotSupportedException(String message) {
        super(message);
    }
}
