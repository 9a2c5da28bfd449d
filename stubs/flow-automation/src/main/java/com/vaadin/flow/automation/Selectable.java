/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

/** Capability "selectable": pick an option or row by what it shows. */
public interface Selectable {

    /** Whether several items can be selected at once. */
    boolean multiSelect();

    /** Whether an item shows several texts (a grid row's cells), so it is picked by {@link #selectByContentMatching}. */
    boolean compositeContent();

    /** Selects the item whose label is exactly {@code content}. */
    void selectByContent(String content);

    /** Selects the first item whose text contains {@code text}, ignoring case. */
    void selectByContentMatching(String text);
}
