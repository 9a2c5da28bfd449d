/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.ContextMenuBase;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.query.Captions;

/**
 * Knows which capabilities the Vaadin components have: value fields (settable, readable, and
 * for option components selectable and indexable), buttons and clickable components
 * (activatable), grids (readable, selectable, indexable, itemClickable) and context menus
 * (pathActivatable). Every one of them but menus is also {@link Recordable}.
 */
public class CapabilityRegistry {

    private static final CapabilityRegistry GLOBAL = new CapabilityRegistry();

    /** A registry that knows the built-in Vaadin components. */
    public CapabilityRegistry() {
    }

    public static CapabilityRegistry global() {
        return GLOBAL;
    }

    public CapabilitySet of(Component component) {
        CapabilitySet set = new CapabilitySet(Captions.typeName(component));
        if (component instanceof Grid<?> grid) {
            set.with(new GridAdapter<>(grid));
        } else if (component instanceof HasValue<?, ?>) {
            set.with(Items.hasItems(component) ? new FieldAdapter.Options(component) : new FieldAdapter(component));
        }
        if (component instanceof Button || component instanceof ClickNotifier<?>
                && ComponentUtil.hasEventListener(component, ClickEvent.class)) {
            set.with(new ClickAdapter(component));
        }
        if (component instanceof ContextMenuBase<?, ?, ?> menu) {
            set.with(new MenuAdapter(menu));
        }
        return set;
    }
}
