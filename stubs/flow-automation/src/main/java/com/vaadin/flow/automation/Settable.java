/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** Capability "settable": write a field's value as a user would. */
public interface Settable {

    /** Sets {@code value}, coerced to the field's type (text is parsed: numbers, ISO dates, true/false, option labels). */
    void set(Object value);
}
