package com.vaadin.draiv.session;

import com.vaadin.flow.component.UI;

/**
 * Derives a principal for the user owning the given UI.
 */
@FunctionalInterface
public interface AssistPrincipal {

    /**
     * Resolves the identity for the given UI's user.
     *
     * @param ui
     *            the current UI
     * @return the user principal name
     */
    String forCurrentUi(UI ui);
}
