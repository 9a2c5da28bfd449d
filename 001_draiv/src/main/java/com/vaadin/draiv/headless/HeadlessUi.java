package com.vaadin.draiv.headless;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.internal.CurrentInstance;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One macro run's headless UI, with everything the runner touches on one object: the UI the
 * script operates against, its owning session (needed to take the lock), the denial tracker the
 * access guards report into, and the uncaught-error sink.
 *
 * @param ui         the headless {@link UI} the macro script operates against.
 * @param session    the owning {@link HeadlessVaadinSession}, needed to take its lock.
 * @param denials    the tracker the access guards report into.
 * @param errorSink  the uncaught-error sink for the session.
 */
public record HeadlessUi(
        UI ui,
        HeadlessVaadinSession session,
        DenialTracker denials,
        AtomicReference<Throwable> errorSink
) {

    /**
     * @return the first uncaught error stashed by the session's error sink, or {@code null} if
     * none was raised.
     */
    public Throwable capturedError() {
        // The error handler only sets this once, so later errors in the same run are not visible
        // here.
        return errorSink.get();
    }

    /**
     * Closes this UI under the session lock.
     */
    public void close() {
        // Takes the lock itself, so the caller must not still hold it from create() unless it
        // releases it afterwards; the runner unlocks before calling this.
        session.getLockInstance().lock();
        // Removing it detaches it, so registries that track live UIs let it go; that runs with
        // the UI current.
        Map<Class<?>, CurrentInstance> previous = CurrentInstance.setCurrent(ui);
        try {
            ui.close();
            session.removeUI(ui);
        } finally {
            CurrentInstance.restoreInstances(previous);
            session.getLockInstance().unlock();
        }
    }
}
