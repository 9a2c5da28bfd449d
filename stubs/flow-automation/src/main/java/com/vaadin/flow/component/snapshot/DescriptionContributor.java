/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.snapshot),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.snapshot;

import com.vaadin.flow.component.Component;

import java.util.function.Consumer;

/**
 * Adds fragments to a component's description line, and can keep the walk out of a component
 * ({@link #opaque}) or leave a component out ({@link #hides}). Found by
 * {@link DescriptionContributors#global()} through {@link java.util.ServiceLoader}.
 */
public interface DescriptionContributor {

    boolean supports(Component component);

    void contribute(Component component, Consumer<String> sink);

    default void contribute(Component component, Consumer<String> sink, DescribeOptions options) {
        contribute(component, sink);
    }

    /** Whether the walk must not descend into {@code component}: it describes its content itself. */
    default boolean opaque(Component component) {
        return false;
    }

    /** Whether {@code component} is left out of descriptions. */
    default boolean hides(Component component) {
        return false;
    }
}
