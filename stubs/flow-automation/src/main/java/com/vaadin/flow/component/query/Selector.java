/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;

import java.io.Serializable;

/** A condition on a component, with a text form. Build one with {@link By}. */
public interface Selector extends Serializable {

    /** Whether {@code component} matches. */
    boolean test(Component component);

    /** The text form; for {@link By#refOf} the ref that {@link By#ref} accepts. */
    String describe();

    /** Both this and {@code other} must match. */
    default Selector and(Selector other) {
        Selector self = this;
        return By.of(describe() + " & " + other.describe(), c -> self.test(c) && other.test(c));
    }
}
