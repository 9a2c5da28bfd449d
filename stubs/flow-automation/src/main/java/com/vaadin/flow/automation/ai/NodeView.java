/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation.ai),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation.ai;

import java.util.List;

/**
 * One component as an agent sees it. Absent strings are {@code null}.
 *
 * @param type    the simple class name for Vaadin's own types, the qualified name for others
 * @param value   the current value (an option component's label), null when empty
 * @param can     the capability keys the component offers
 * @param usable  false when writes are blocked; {@code reasons} says why (hidden, disabled, read-only)
 * @param detail  fragments the description contributors add (a grid's columns and rows, a list's preview)
 * @param sel     the component's handle: JSON text, {@code {"id":…}} or {@code {"ref":…}}
 */
public record NodeView(String type, String id, String label, String text, Object value, boolean required,
        boolean invalid, String errorMessage, List<String> can, boolean usable, List<String> reasons,
        List<String> detail, String sel, List<NodeView> children) {
}
