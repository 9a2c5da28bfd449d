/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** The mouse button of a click. */
public enum MouseButton {
    LEFT, MIDDLE, RIGHT
}
