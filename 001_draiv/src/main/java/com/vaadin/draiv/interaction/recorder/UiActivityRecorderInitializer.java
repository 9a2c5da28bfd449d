package com.vaadin.draiv.interaction.recorder;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import org.springframework.stereotype.Component;

/**
 * Vaadin service init listener: on every UIInitEvent, attach a {@link UiActivityRecorder}.
 *
 * <p>One recorder per UI (idempotent via {@link UiActivityRecorder#attachTo}).
 */
@Component
public class UiActivityRecorderInitializer implements VaadinServiceInitListener {

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // attachTo is idempotent, so a UI that already has a recorder keeps it. Every UI
        // initialized after service start gets one.
        event.getSource().addUIInitListener(uiEvent -> UiActivityRecorder.attachTo(uiEvent.getUI()));
    }
}
