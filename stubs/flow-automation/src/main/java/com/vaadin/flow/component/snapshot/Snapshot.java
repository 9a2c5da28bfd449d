/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.snapshot),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.snapshot;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.query.ComponentReach;

/** Walks a component tree for descriptions. */
public final class Snapshot {

    private Snapshot() {
    }

    /** Called per component; returning {@code false} skips the component's subtree. */
    @FunctionalInterface
    public interface Visitor {
        boolean visit(Component component, NodeFacts facts, int depth);
    }

    /**
     * Pre-order walk of the {@link ComponentReach} tree from {@code root} (depth 0). The walk never
     * descends into a component a contributor reports as opaque, and skips bare text nodes: their
     * text is already part of their parent's own text.
     */
    public static void walk(Component root, Visitor visitor) {
        walk(root, visitor, 0);
    }

    private static void walk(Component component, Visitor visitor, int depth) {
        if (!visitor.visit(component, NodeFacts.of(component), depth)
                || DescriptionContributors.global().opaque(component)) {
            return;
        }
        ComponentReach.children(component).filter(child -> !child.getElement().isTextNode())
                .forEach(child -> walk(child, visitor, depth + 1));
    }
}
