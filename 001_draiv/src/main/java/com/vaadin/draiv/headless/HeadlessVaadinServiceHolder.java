package com.vaadin.draiv.headless;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServiceInitListener;

/**
 * Holds the live Vaadin service; filled on the ServiceInit event. {@link HeadlessUiFactory}
 * depends on this being populated before it is called.
 */
public class HeadlessVaadinServiceHolder implements VaadinServiceInitListener {

    /**
     * Volatile because the service-init thread writes it and the macro runner thread reads it.
     */
    private volatile VaadinService service;

    /**
     * Captures the initializing {@link VaadinService} from the service-init event.
     *
     * @param event service-init event carrying the live service as its source.
     */
    @Override
    public void serviceInit(ServiceInitEvent event) {
        // A later service-init overwrites the earlier service; the last one wins.
        service = event.getSource();
    }

    /**
     * @return the captured live {@link VaadinService}.
     * @throws IllegalStateException if no request has been served yet and the service has not
     *                               been initialized.
     */
    public VaadinService get() {
        // Read once into a local so the null check and the return see the same value.
        VaadinService s = service;
        if (s == null) {
            throw new IllegalStateException("VaadinService not yet initialized; no request has been served");
        }
        return s;
    }
}
