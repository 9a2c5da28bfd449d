/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Every component of a type in a subtree that matches all selectors and conditions, in screen
 * order.
 */
public class ComponentQuery<T extends Component> {

    private final Class<T> type;
    private Component root;
    private final List<Selector> selectors = new ArrayList<>();
    private final List<Predicate<T>> conditions = new ArrayList<>();
    private Predicate<Component> skip = c -> false;

    public ComponentQuery(Class<T> type) {
        this.type = type;
    }

    /** Searches the subtree of {@code root}; the current UI when not set. */
    public ComponentQuery<T> from(Component root) {
        this.root = root;
        return this;
    }

    public ComponentQuery<T> and(Selector selector) {
        selectors.add(selector);
        return this;
    }

    /** A condition on the component itself, not on its ancestors. */
    public ComponentQuery<T> withCondition(Predicate<T> condition) {
        conditions.add(condition);
        return this;
    }

    /** Leaves out the components {@code skipped} matches, and their subtrees. */
    public ComponentQuery<T> skipping(Predicate<Component> skipped) {
        this.skip = this.skip.or(skipped);
        return this;
    }

    public List<T> all() {
        Component start = root != null ? root : UI.getCurrent();
        if (start == null) {
            return List.of();
        }
        return ComponentReach.walk(start, skip)
                .filter(type::isInstance)
                .map(type::cast)
                .filter(c -> selectors.stream().allMatch(s -> s.test(c)))
                .filter(c -> conditions.stream().allMatch(p -> p.test(c)))
                .toList();
    }
}
