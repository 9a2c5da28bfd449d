package com.vaadin.draiv.session;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;


/**
 * Wires driven-UI registration into the demo identity path ({@code draiv.session.demo-identity=true}):
 * registers every UI under the synthetic {@link DemoPrincipal}.
 *
 * <p>Each UI is registered in two buckets: the shared {@value DemoPrincipal#ID} principal, which
 * {@link DemoPrincipalUiResolver} resolves by default, and the per-UI
 * {@code DemoPrincipal.forUi(ui)} principal.
 */
public class UiRegistryInitializer implements VaadinServiceInitListener {

	private final UiRegistry registry;

	/**
	 * @param registry
	 *            the shared driven-UI registry
	 */
	public UiRegistryInitializer(UiRegistry registry) {
		this.registry = registry;
	}

	@Override
	public void serviceInit(ServiceInitEvent event) {
		event.getSource().addUIInitListener(uiEvent -> {
			// The shared bucket holds every UI, so the default resolver picks the newest across
			// all sessions. Each register call adds its own detach listener, so both buckets drop
			// the UI on detach.
			registry.register(DemoPrincipal.ID, uiEvent.getUI());
			// The per-UI bucket holds only this UI, so withCurrent(forUi(ui)) resolves exactly it.
			// The key uses the session id current at init.
			registry.register(DemoPrincipal.forUi(uiEvent.getUI()), uiEvent.getUI());
		});
	}
}
