/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;

import java.util.List;

/** Resolves selectors over the {@link ComponentReach} tree, the same tree the recorder walks. */
public class DefaultSelectorResolver implements SelectorResolver {

    @Override
    public List<Component> resolveAll(Selector selector, Component root) {
        return new ComponentQuery<>(Component.class).from(root).and(selector).all();
    }
}
