package com.vaadin.draiv.session;

import com.vaadin.flow.component.UI;

import java.util.function.Supplier;

/**
 * The single synthetic principal ({@value #ID}) used by the demo identity model ({@code
 * draiv.session.demo-identity=true}, see {@link DemoPrincipalUiResolver}).
 *
 * <p>{@link #current()} reads a per-thread <em>override</em> that is set only inside
 * {@link #withCurrent}; without an override it is {@link #ID}. Code that has a {@link UI}
 * at hand scopes by {@link #forUi} instead, which matches the per-UI registration made by
 * {@link UiRegistryInitializer}.
 */
public final class DemoPrincipal {

	/** The demo UI principal. */
	public static final String ID = "demo-user";

	/** Per-thread override set only by {@link #withCurrent}. */
	private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

	private DemoPrincipal() {
	}

	/**
	 * The demo UI principal for the current thread, or {@link #ID} when no override is set.
	 *
	 * @return the active demo principal, never blank
	 */
	public static String current() {
		String scoped = CURRENT.get();
		// A blank override counts as unset, so this never returns blank and its result is always
		// accepted by the non-blank check in UiRegistry.register.
		return scoped != null && !scoped.isBlank() ? scoped : ID;
	}

	/**
	 * A <em>per-UI</em> demo principal for {@code ui}, derived from its session and UI id, so
	 * different sessions land in distinct registry buckets. A null UI falls back to
	 * {@link #current()}.
	 *
	 * @param ui
	 *            the UI whose session scopes the principal, or null for the current identity
	 * @return {@code demo-user/<session>/ui-<uiId>}, or {@link #current()} when null
	 */
	public static String forUi(UI ui) {
		if (ui == null) {
			return current();
		}
		// Example: session id "abc" and uiId 3 give "demo-user/abc/ui-3". UiKey's "detached" case
		// can't happen here because null returned above.
		return ID + '/' + UiKey.of(ui);
	}

	/**
	 * Run {@code action} with {@link #current()} set to {@code principal}, restoring the
	 * previous override afterwards (nesting-safe).
	 *
	 * @param <T>
	 *            the result type
	 * @param principal
	 *            the principal for the duration of {@code action}; {@link #ID} when blank
	 * @param action
	 *            the work to run
	 * @return the action's result
	 */
	public static <T> T withCurrent(String principal, Supplier<T> action) {
		// Capture the outer override before changing it so that nested calls put it back in the
		// finally block.
		String previous = CURRENT.get();
		if (principal != null && !principal.isBlank()) {
			CURRENT.set(principal);
		} else {
			// A blank principal clears the override so the action sees ID and never a blank value.
			CURRENT.remove();
		}
		try {
			return action.get();
		} finally {
			// Use remove rather than set(null) so the outermost scope leaves no value on a pooled
			// thread.
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}
}
