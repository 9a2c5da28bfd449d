package com.vaadin.draiv.session;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

/**
 * Derives a per-UI-instance token used to scope {@link UiRegistry} buckets (e.g.
 * {@code DemoPrincipal.forUi}).
 *
 * <p>The token is derived from the UI's owning {@link VaadinSession} plus its
 * {@link UI#getUIId() uiId}, never from a caller-supplied value:
 *
 * <ul>
 * <li><b>Session</b> — the wrapped session id when available, otherwise an identity-hash
 * {@code s<hex>} token, or {@code s0} when the UI has no session.
 * <li><b>uiId</b> — unique per UI <em>within</em> a session, so two tabs of the same browser
 * session stay distinct.
 * </ul>
 *
 * <p>A null UI yields the token {@code detached}.
 */
public final class UiKey {

	private UiKey() {
	}

	/**
	 * Derive the per-UI-instance token for {@code ui}: {@code <sessionToken>/ui-<uiId>}, or
	 * {@code detached} when {@code ui} is null.
	 *
	 * @param ui
	 *            the UI to key
	 * @return the per-UI-instance token
	 */
	public static String of(UI ui) {
		if (ui == null) {
			return "detached";
		}
		// Example: session "abc", uiId 2 gives "abc/ui-2". uiId alone repeats across sessions, so
		// the session part keeps the tokens apart.
		return sessionToken(ui) + "/ui-" + ui.getUIId();
	}

	/**
	 * The session part of the token: {@code s0} when the UI has no session, the
	 * {@link WrappedSession#getId() WrappedSession.getId()} when present, otherwise an
	 * {@code s<hex>} token from the session's identity hash.
	 */
	private static String sessionToken(UI ui) {
		VaadinSession session = ui.getSession();
		if (session == null) {
			// Every UI without a session shares "s0" and therefore the same bucket.
			return "s0";
		}
		WrappedSession wrapped = session.getSession();
		// A session with no id falls through to the identity-hash token.
		if (wrapped != null && wrapped.getId() != null) {
			return wrapped.getId();
		}
		// Identity hashes can collide between sessions and change after a restart, so this token
		// is a fallback only.
		return "s" + Integer.toHexString(System.identityHashCode(session));
	}
}
