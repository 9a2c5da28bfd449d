/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;

import java.util.stream.Stream;

/**
 * The component tree as automation sees it: regular children, slotted children and virtual
 * children, in element order. Describe, the selector engine and the recorders all walk this tree.
 */
public final class ComponentReach {

    private ComponentReach() {
    }

    /** The children of {@code component}, virtual children included. */
    public static Stream<Component> children(Component component) {
        return ComponentUtil.getAllChildren(component);
    }

    /** {@code root} and everything below it, in pre-order, skipping what {@code skip} matches. */
    public static Stream<Component> walk(Component root, java.util.function.Predicate<Component> skip) {
        if (skip.test(root)) {
            return Stream.empty();
        }
        return Stream.concat(Stream.of(root), children(root).flatMap(c -> walk(c, skip)));
    }
}
