/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import java.util.List;

/** Capability "readable": read a component's value and its options. Reads ignore enabled and read-only state. */
public interface Readable {

    /** The current value: a field's value, a grid's selected row. */
    Object value();

    /** The current value as a list: the selection of a multi-select, else the value alone (empty when none). */
    List<?> values();

    /** The labels of the options whose label contains {@code filter} (any case), paged. */
    List<String> options(String filter, int offset, int limit);
}
