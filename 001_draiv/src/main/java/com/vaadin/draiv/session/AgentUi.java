package com.vaadin.draiv.session;

import com.vaadin.draiv.headless.HeadlessVaadinSession;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.contextmenu.ContextMenuBase;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.notification.Notification;

/**
 * What an agent needs to know about a UI beyond its components: pending changes settled, overlays
 * that are closed, and whether the UI is an agent's own.
 */
public final class AgentUi {

    private AgentUi() {
    }

    /**
     * Runs the UI's pending before-client-response work now (an overlay opened or closed during
     * the request, components added on attach), so a read sees what the browser will.
     */
    public static void settle(UI ui) {
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
    }

    /** Whether {@code component} sits in an overlay (dialog, menu, notification) that is not open. */
    public static boolean inClosedOverlay(Component component) {
        for (Component c = component; c != null; c = c.getParent().orElse(null)) {
            if (c instanceof Dialog dialog && !dialog.isOpened()
                    || c instanceof ContextMenuBase<?, ?, ?> menu && !menu.isOpened()
                    || c instanceof Notification notification && !notification.isOpened()) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code ui} is driven by an agent with no browser behind it, such as a headless macro run. */
    public static boolean isAgentUi(UI ui) {
        return ui.getSession() instanceof HeadlessVaadinSession;
    }
}
