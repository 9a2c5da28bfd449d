package com.vaadin.draiv.headless;

import java.util.function.Supplier;

/**
 * Binds the user identity a macro runs under for the duration of one execution.
 */
public interface IdentityScope {

    /**
     * Runs {@code action} with the identity the principal refers to.
     *
     * @param principal identity the action is bound to for its duration.
     * @param action    computation to run while the identity is in effect.
     * @param <T>       result type produced by the action.
     * @return the result returned by {@code action}.
     */
    <T> T runAs(RunAsPrincipal principal, Supplier<T> action);
}
