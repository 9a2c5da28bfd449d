/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation.ai),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation.ai;

import java.util.List;

/**
 * What an action of an {@link AutomationCatalog} did.
 *
 * @param value    what a read returned; null for other operations
 * @param affected the acted-on component after the action, or for a navigation the screen landed on
 * @param reasons  why it failed, empty on success
 * @param describe a one-line account
 */
public record ActResult(boolean ok, Object value, NodeView affected, List<String> reasons, String describe) {

    static ActResult failed(String reason, String describe) {
        return new ActResult(false, null, null, List.of(reason), describe);
    }
}
