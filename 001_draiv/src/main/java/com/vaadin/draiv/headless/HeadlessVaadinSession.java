package com.vaadin.draiv.headless;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link VaadinSession} with no associated HTTP session. It uses a
 * {@link HeadlessWrappedSession} in place of a real one.
 *
 * <p>The lock {@link #getLockInstance()} is a {@link ReentrantLock}; callers must guard
 * access with {@code session.getLockInstance().lock()} before touching any UI.
 */
public class HeadlessVaadinSession extends VaadinSession {

    /**
     * Each headless session has its own lock, so a macro never contends with interactive sessions.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * One stub per session; getSession() always returns this same instance.
     */
    private final WrappedSession wrappedSession = new HeadlessWrappedSession();

    /**
     * Creates a session bound to the given service.
     *
     * @param service the Vaadin service this session belongs to.
     */
    public HeadlessVaadinSession(VaadinService service) {
        // No HTTP session is ever attached; getSession() answers with the stub instead.
        super(service);
    }

    /**
     * @return the session lock serializing UI access for this headless session.
     */
    @Override
    public ReentrantLock getLockInstance() {
        return lock;
    }

    /**
     * @return the stub wrapped session used in place of a real HTTP session.
     */
    @Override
    public WrappedSession getSession() {
        return wrappedSession;
    }
}
