package com.vaadin.draiv.session;

import com.vaadin.draiv.interaction.Actor;
import com.vaadin.flow.component.UI;

import java.util.function.Supplier;

/**
 * The UI an agent's work runs against, and whose user it acts for: the current UI when the call
 * comes from inside the app (a browser-side agent talking to its own tab), else the UI the
 * {@link DrivenUiResolver} gives the caller.
 */
public final class AssistedUi {

    private AssistedUi() {
    }

    /** The user an action runs as; bind it around work that may run on another thread. */
    @FunctionalInterface
    public interface Identity {
        <T> T runAs(Supplier<T> action);
    }

    /**
     * The UI to drive: the current UI, else {@code resolver.require()}.
     *
     * @param resolver the application's resolver, or null when there is none
     * @throws IllegalStateException when there is no UI to drive
     */
    public static UI target(DrivenUiResolver resolver) {
        UI current = UI.getCurrent();
        if (current != null) {
            return current;
        }
        if (resolver == null) {
            throw new IllegalStateException(
                    "No live Vaadin UI is available to drive. Open the app in a browser first.");
        }
        return resolver.require();
    }

    /**
     * The calling user, captured now: the demo principal bound on this thread is bound again
     * around the action, wherever it runs.
     */
    public static Identity identity(DrivenUiResolver resolver) {
        String principal = DemoPrincipal.current();
        return new Identity() {
            @Override
            public <T> T runAs(Supplier<T> action) {
                return DemoPrincipal.withCurrent(principal, action);
            }
        };
    }

    /** The actor an agent's acts are attributed to: an AI acting for the calling principal. */
    public static Actor actor(DrivenUiResolver resolver) {
        return Actor.ai(DemoPrincipal.current(), "");
    }
}
