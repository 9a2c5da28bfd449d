/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** Capability "indexable": pick an option or row by its position in displayed order. */
public interface Indexable {

    /** Selects the item at 0-based {@code index}; an index out of range is an {@link IllegalArgumentException}. */
    void selectByIndex(int index);
}
