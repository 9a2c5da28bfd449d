package com.vaadin.draiv.headless;

/**
 * Identity a macro runs as. The identity kinds carry an opaque value that the
 * {@link IdentityScope} implementation turns into an actual identity per run.
 */
public sealed interface RunAsPrincipal {

    /** A service account, by username. */
    record ServiceAccount(String username) implements RunAsPrincipal {
    }

    /** A named user, by username. */
    record NamedUser(String username) implements RunAsPrincipal {
    }

    /** The current user, carried as an opaque authentication snapshot. */
    record CurrentUser(Object authenticationSnapshot) implements RunAsPrincipal {
    }

    /** Factory helpers. */
    static RunAsPrincipal serviceAccount(String username) {
        // The sealed interface permits only these three kinds, so switches over them can be
        // exhaustive.
        return new ServiceAccount(username);
    }

    static RunAsPrincipal namedUser(String username) {
        return new NamedUser(username);
    }

    /**
     * The snapshot is opaque here; only the IdentityScope implementation interprets it, and its
     * toString ends up in the run label.
     */
    static RunAsPrincipal currentUser(Object authenticationSnapshot) {
        return new CurrentUser(authenticationSnapshot);
    }
}
