/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.contextmenu.ContextMenuBase;
import com.vaadin.flow.component.contextmenu.MenuItemBase;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.List;

/** A context menu (a grid's included): its items activated by path, as a click in the browser. */
final class MenuAdapter implements PathActivatable {

    private final ContextMenuBase<?, ?, ?> menu;

    MenuAdapter(ContextMenuBase<?, ?, ?> menu) {
        this.menu = menu;
    }

    @Override
    public void activateItem(String path) {
        List<? extends MenuItemBase<?, ?, ?>> items = menu.getItems();
        MenuItemBase<?, ?, ?> item = null;
        for (String segment : path.split(" > ")) {
            String text = segment.strip();
            item = items.stream().filter(i -> text.equals(i.getText().strip())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No menu item '" + text + "' in " + path));
            items = item.getSubMenu().getItems();
        }
        if (item == null || !item.isEnabled()) {
            throw new IllegalStateException("Menu item '" + path + "' is disabled");
        }
        ClientActs.domEvent(item, "click", ClientActs.clickData());
        if (!item.isKeepOpen()) {
            // The browser closes the menu after the click and tells the server so.
            ClientActs.clientProperty(menu, "opened", false);
            ClientActs.domEvent(menu, "closed", JacksonUtils.createObjectNode());
        }
    }
}
