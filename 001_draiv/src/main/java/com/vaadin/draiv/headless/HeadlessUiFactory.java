package com.vaadin.draiv.headless;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Builds a fresh {@link HeadlessUi} for a single macro run.
 *
 * <p>Each call to {@link #create()} produces a brand-new {@link HeadlessVaadinSession} and
 * {@link UI}, isolated from every other macro and from any interactive session. Access guards
 * and the error handler are installed before returning.
 *
 * <p>On success the new service, session and UI stay current on the calling thread and the
 * session lock stays held; the caller clears and releases them. If construction fails, the
 * previous current instances are restored and the lock is released.
 *
 * <p>Will fail if no Vaadin request has been served yet - the {@link HeadlessVaadinServiceHolder}
 * is filled on the first service-init and is a hard dependency of this factory.
 */
public class HeadlessUiFactory {

    private final HeadlessVaadinServiceHolder serviceHolder;

    /**
     * Creates a factory bound to the given service holder.
     *
     * @param serviceHolder holder that captures the live {@link com.vaadin.flow.server.VaadinService}
     *                      after the first request is served.
     */
    public HeadlessUiFactory(HeadlessVaadinServiceHolder serviceHolder) {
        this.serviceHolder = serviceHolder;
    }

    /**
     * Creates a fresh headless UI for a new macro run.
     *
     * @return a {@link HeadlessUi} ready for use by a single macro run.
     * @throws IllegalStateException if the held service has not yet been initialized.
     */
    public HeadlessUi create() {
        // Throws before anything is built or locked when no service-init has happened yet.
        VaadinService service = serviceHolder.get();

        HeadlessVaadinSession session = new HeadlessVaadinSession(service);
        DenialTracker denials = new DenialTracker();
        AtomicReference<Throwable> errorSink = new AtomicReference<>();

        // Held from here on; released only in the catch below, or by the caller after a successful
        // return.
        session.getLockInstance().lock();

        // Capture previous thread-local bindings so they can be restored if construction fails.
        VaadinService previousService = VaadinService.getCurrent();
        // Saved only for the failure path; on success the new bindings replace them and the caller
        // clears them.
        VaadinSession previousSession = VaadinSession.getCurrent();
        UI previousUi = UI.getCurrent();
        try {
            VaadinService.setCurrent(service);
            VaadinSession.setCurrent(session);

            // This session is headless, so no error dialog can render to a user; stash the
            // first uncaught error for the runner instead.
            session.setErrorHandler(errorEvent ->
                    errorSink.compareAndSet(null, errorEvent.getThrowable()));

            UI ui = new UI();
            // Set the session directly, without going through a servlet request.
            ui.getInternals().setSession(session);
            // Made current before doInit, so init code calling UI.getCurrent() sees this UI.
            UI.setCurrent(ui);
            ui.doInit(null, session.getNextUIid(), "ROOT");
            session.addUI(ui);

            installGuards(service, ui, denials);

            return new HeadlessUi(ui, session, denials, errorSink);
        } catch (Throwable t) {
            // Undo the bindings and release the lock, then surface the original failure.
            UI.setCurrent(previousUi);
            VaadinSession.setCurrent(previousSession);
            VaadinService.setCurrent(previousService);
            session.getLockInstance().unlock();
            // Unchecked failures propagate unchanged; only checked throwables get wrapped.
            if (t instanceof RuntimeException re) throw re;
            if (t instanceof Error err) throw err;
            throw new RuntimeException(t);
        }
    }

    private void installGuards(VaadinService service, UI ui, DenialTracker denials) {
        // Routing guard: every navigation records a denial up front ...
        ui.addBeforeEnterListener(event -> {
            denials.record(
                    event.getLocation().getPath(),
                    "navigation to '" + event.getLocation().getPath() + "' was rejected by route access control"
            );
        });

        // Listeners added by the service, such as route access checks, land between the recording
        // and retracting listeners.
        service.fireUIInitListeners(ui);

        // ... and this listener, registered after the UI init listeners, retracts it again
        // when the navigation gets this far.
        ui.addBeforeEnterListener(event -> denials.retractLast());
    }
}
