package com.vaadin.draiv.interaction;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;

/**
 * Per-UI holder telling Flow-side listeners who is currently driving the UI.
 *
 * <p>Listener wrappers (e.g. {@code UiActivityRecorder}) call {@link #get(UI)}
 * synchronously inside their handler body.
 *
 * <p>Lifecycle contract: the caller of {@link #set} should clear it back via
 * {@link #clear} in a finally block.
 */
public final class CurrentActor {

    private CurrentActor() {}

    /**
     * Stored in the UI's ComponentUtil data under this string. Any other code using the same key
     * would overwrite the actor.
     */
    private static final String KEY = "draiv.currentActor";

    public static void set(UI ui, Actor actor) {
        // A null UI makes set and clear no-ops and makes get return null, so callers outside a UI
        // need no check.
        if (ui == null) return;
        ComponentUtil.setData(ui, KEY, actor);
    }

    public static Actor get(UI ui) {
        if (ui == null) return null;
        return (Actor) ComponentUtil.getData(ui, KEY);
    }

    public static void clear(UI ui) {
        if (ui == null) return;
        // After clearing, get returns null, which isProgrammatic treats as user-driven.
        ComponentUtil.setData(ui, KEY, null);
    }

    /**
     * True when a non-user actor is currently driving the UI. Listeners use
     * this guard to skip recording events they themselves caused (so a
     * MacroJob-driven mutation isn't double-counted as a user interaction).
     */
    public static boolean isProgrammatic(UI ui) {
        Actor a = get(ui);
        // Unset counts as user, so events are recorded by default. Only an explicit non-User actor
        // suppresses recording.
        return a != null && !(a instanceof Actor.User);
    }
}
