/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.snapshot),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.snapshot;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasHelper;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.Captions;
import com.vaadin.flow.component.query.ComponentReach;

/**
 * What a description shows of one component. Absent strings are {@code null}.
 *
 * @param selectable whether the component is reachable from its top-most ancestor through the
 *                   tree that selectors and the recorder walk
 */
public record NodeFacts(String id, String label, String ariaLabel, String placeholder, String helperText,
        Object value, String text, boolean enabled, boolean visible, boolean selectable) {

    public static NodeFacts of(Component c) {
        String helper = c instanceof HasHelper hh ? hh.getHelperText() : null;
        Object value = c instanceof HasValue<?, ?> hv ? hv.getValue() : null;
        return new NodeFacts(c.getId().orElse(null), Captions.label(c), Captions.ariaLabel(c),
                Captions.placeholder(c), helper == null || helper.isBlank() ? null : helper, value,
                Captions.text(c), c.getElement().isEnabled(), c.isVisible(), reachable(c));
    }

    private static boolean reachable(Component c) {
        for (Component child = c, parent = c.getParent().orElse(null); parent != null && !(child instanceof UI);
                child = parent, parent = parent.getParent().orElse(null)) {
            Component current = child;
            if (ComponentReach.children(parent).noneMatch(x -> x == current)) {
                return false;
            }
        }
        return true;
    }
}
