package com.vaadin.draiv.session;

import com.vaadin.flow.component.UI;

import java.util.Optional;

/**
 * The demo {@link DrivenUiResolver}, active only under {@code draiv.session.demo-identity=true}:
 * a caller IS the synthetic {@link DemoPrincipal}, so a driven UI is simply the latest
 * one registered for it.
 */
public final class DemoPrincipalUiResolver implements DrivenUiResolver {

	private final UiRegistry registry;

	/**
	 * @param registry
	 *            the registry the demo identity initializer registers every UI under
	 */
	public DemoPrincipalUiResolver(UiRegistry registry) {
		this.registry = registry;
	}

	@Override
	public Optional<UI> resolve() {
		// With no override this reads the shared ID bucket, so the newest UI from any session is
		// returned.
		return registry.latest(DemoPrincipal.current()).map(UiRegistry.RegisteredUi::ui);
	}
}
