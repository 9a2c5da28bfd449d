package com.vaadin.draiv.session;

import com.vaadin.flow.component.UI;

import java.util.Optional;

/**
 * Resolves which live {@link UI} the draiv driving tool surface may drive for the calling
 * context.
 *
 * <p>Confinement means writing a resolver that returns only a UI this caller owns, and returning
 * {@link Optional#empty()} otherwise.
 *
 * <p>If your application has no authentication/ownership model worth using, set
 * {@code draiv.session.demo-identity=true}: every call is treated as the synthetic
 * {@link DemoPrincipal}. This is for demos and local development — {@code DemoPrincipal}
 * does not authenticate.
 */
@FunctionalInterface
public interface DrivenUiResolver {

	/**
	 * The UI the driving surface may drive for the current caller, or empty when this caller owns
	 * none.
	 */
	Optional<UI> resolve();

	/**
	 * Like {@link #resolve()}, but throws when there is no UI to drive.
	 *
	 * @return the UI to drive
	 * @throws IllegalStateException
	 *             when the caller owns no live UI
	 */
	default UI require() {
		// A startup log line in DraivSessionAutoConfiguration quotes this text; change both
		// together.
		return resolve().orElseThrow(() -> new IllegalStateException(
				"No live Vaadin UI is available to drive. Open the app in a browser first."));
	}
}
