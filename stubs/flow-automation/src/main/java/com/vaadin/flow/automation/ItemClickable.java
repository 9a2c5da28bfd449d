/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.KeyModifier;

import java.util.Set;

/** Capability "itemClickable": click a grid row, or open its context menu. */
public interface ItemClickable {

    /** Opens the context menu on row {@code row}, in the column whose header or key is {@code column} (null for none). */
    void rightClickItem(int row, String column);

    /** Clicks row {@code row}; the right button opens the context menu instead of clicking the row. */
    void clickItem(int row, MouseButton button, Set<KeyModifier> modifiers);
}
