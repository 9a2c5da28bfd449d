package com.vaadin.draiv.interaction;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Per-UI bounded ring-buffer of {@link Interaction} records.
 *
 * <p>{@link #emit} is non-blocking (a {@link ArrayDeque} ring buffer; oldest
 * entries fall off when capacity is reached) and the listener fan-out is
 * best-effort synchronous.
 *
 * <p>The log is stored as a Vaadin-attached data entry. {@link #of} returns
 * an existing instance for a UI, or attaches a new one lazily.
 */
public final class InteractionLog {

    /**
     * Hard cap. The 1001st emit drops the oldest entry.
     */
    private static final int CAPACITY = 1000;

    private final Deque<Interaction> entries = new ArrayDeque<>(CAPACITY);
    /**
     * Copy-on-write lets a listener add or remove registrations during emit's iteration without a
     * ConcurrentModificationException.
     */
    private final List<Consumer<Interaction>> listeners = new CopyOnWriteArrayList<>();

    /** Retrieve or attach the log for a UI. */
    public static InteractionLog of(UI ui) {
        if (ui == null) throw new IllegalStateException("InteractionLog.of requires a non-null UI");
        // Keyed by the class object, so each UI holds at most one log. The first call creates and
        // stores it.
        InteractionLog log = (InteractionLog) ComponentUtil.getData(ui, InteractionLog.class);
        if (log == null) {
            log = new InteractionLog();
            ComponentUtil.setData(ui, InteractionLog.class, log);
        }
        return log;
    }

    /** UI.getCurrent() variant. Returns null if no current UI. */
    public static InteractionLog ofCurrent() {
        UI ui = UI.getCurrent();
        return ui == null ? null : of(ui);
    }

    /**
     * Record one interaction. Cheap on the happy path; listener failures are
     * swallowed so a misbehaving consumer can't break the log.
     */
    public void emit(Interaction interaction) {
        if (interaction == null) return;
        // Evict before adding so the size never exceeds CAPACITY.
        if (entries.size() >= CAPACITY) entries.pollFirst();
        entries.addLast(interaction);
        // Listeners run on the emitting thread after the entry is stored, so a listener calling
        // snapshot() already sees it.
        for (Consumer<Interaction> l : listeners) {
            try { l.accept(interaction); }
            catch (RuntimeException ignore) { /* listener failure does not break the log */ }
        }
    }

    /** Immutable snapshot of all retained interactions, oldest first. */
    public List<Interaction> snapshot() {
        // Copied, so later emits or clear() do not change the returned list.
        return List.copyOf(entries);
    }

    /** Filter by run identity. */
    public List<Interaction> forRun(String runId) {
        // A null runId matches nothing rather than throwing.
        if (runId == null) return List.of();
        return entries.stream()
                .filter(i -> i.actor() != null && runId.equals(i.actor().runId()))
                .toList();
    }

    /** Add a live listener. Returned {@link Registration} unsubscribes. */
    public Registration addListener(Consumer<Interaction> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /** Clear the log. Listeners are not removed. */
    public void clear() { entries.clear(); }

    public int size() { return entries.size(); }
}
