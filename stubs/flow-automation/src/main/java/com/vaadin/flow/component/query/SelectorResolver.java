/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;

import java.util.List;

/** Finds the components a {@link Selector} matches below a root. */
public interface SelectorResolver {

    /** Every match below and including {@code root}, in screen order. */
    List<Component> resolveAll(Selector selector, Component root);
}
