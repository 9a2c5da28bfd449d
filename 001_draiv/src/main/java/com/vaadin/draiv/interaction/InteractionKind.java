package com.vaadin.draiv.interaction;

/**
 * What kind of interaction the event represents.
 * <ul>
 *   <li>{@code SET} — a component or store value was written. Carries before/after.</li>
 *   <li>{@code CLICK} — a button or clickable component fired.</li>
 *   <li>{@code NAVIGATE} — the router moved to a new route.</li>
 *   <li>{@code READ} — a value was read.</li>
 * </ul>
 */
public enum InteractionKind {
    /**
     * UiActivityRecorder emits SET for both value changes and Grid selection, CLICK for buttons,
     * and NAVIGATE for route changes.
     */
    SET,
    CLICK,
    NAVIGATE,
    READ,
    /**
     * In-app agent assist run. Lets recipes distinguish "called the agent"
     * from a generic button click.
     */
    ASSIST
}
