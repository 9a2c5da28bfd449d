/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.query.Captions;

import java.util.List;

/** A button, or any click notifier with a click listener: activatable and recordable. */
final class ClickAdapter implements Activatable, Recordable {

    private final Component component;

    ClickAdapter(Component component) {
        this.component = component;
    }

    @Override
    public void activate() {
        if (!component.getElement().isEnabled()) {
            throw new IllegalStateException(Captions.typeName(component) + " is disabled");
        }
        ClientActs.click(component);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void record(RecordingSession session) {
        session.track(ComponentUtil.addListener(component, ClickEvent.class, (ComponentEventListener) e -> {
            if (((ClickEvent<?>) e).isFromClient()) {
                session.record(new RecordedCall(component, "activatable", "activate", List.of()));
            }
        }));
    }
}
