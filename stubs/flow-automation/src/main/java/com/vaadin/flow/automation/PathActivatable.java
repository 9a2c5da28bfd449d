/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** Capability "pathActivatable": activate a menu item by its path. */
public interface PathActivatable {

    /** Activates the item at {@code path}: item texts from the top level down, separated by {@code " > "}. */
    void activateItem(String path);
}
