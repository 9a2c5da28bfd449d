package com.vaadin.draiv.headless;

/**
 * Thrown when a macro's script attempts an operation that the access guards forbid inside
 * the headless environment.
 *
 * <p>The {@link #attemptedPath()} tells the runner why execution was aborted, so the macro fails
 * loudly rather than silently completing a no-op.
 */
public class MacroAccessDeniedException extends RuntimeException {

    /**
     * The route path from the navigation's location; the exception message is set separately.
     */
    private final String attemptedPath;

    /**
     * Creates an access-denied exception for an attempted path.
     *
     * @param attemptedPath the path of the navigation target the macro tried to reach.
     * @param message       the exception message describing the denial.
     */
    public MacroAccessDeniedException(String attemptedPath, String message) {
        // The message is what the runner records as the failure detail.
        super(message);
        this.attemptedPath = attemptedPath;
    }

    /**
     * @return the path whose navigation triggered the access denial.
     */
    public String attemptedPath() {
        return attemptedPath;
    }
}
