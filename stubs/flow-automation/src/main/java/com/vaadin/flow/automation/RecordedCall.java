/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.Component;

import java.util.List;

/** One observed act, as the capability operation that replays it, with its arguments as text. */
public record RecordedCall(Component component, String capability, String operation, List<String> args) {
}
