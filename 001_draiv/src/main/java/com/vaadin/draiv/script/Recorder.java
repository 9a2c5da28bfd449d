package com.vaadin.draiv.script;

import com.vaadin.flow.automation.CapabilityRegistry;
import com.vaadin.flow.automation.Recordable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.ComponentReach;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records interactions on a {@link UI} into an ordered {@link Step} list and the captured
 * {@link FieldMeta} into a {@link Recording}. Dispatch goes through the
 * {@link CapabilityRegistry global} registry: every component that declares {@link Recordable}
 * contributes its own steps for its own events. The recorder walks the live tree on start and on
 * each navigation to catch components added later; each component is attached at most once.
 *
 * <p>Not thread-safe.
 */
public final class Recorder {

    private final UI ui;
    private final List<Step> steps = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * These are the node ids of components already offered to Recordable. A re-walk after each
     * navigation revisits old components, and this set keeps their listeners from being registered
     * twice.
     */
    private final Set<Integer> attached = new HashSet<>();
    // UI facts captured once per step at record-time ({@link FieldMeta}).
    private final Map<String, FieldMeta> fieldMeta = new LinkedHashMap<>();
    /**
     * The session shares these very collections, so start() must clear them in place and never
     * replace them.
     */
    private final RecordingSessionImpl session =
            new RecordingSessionImpl(steps, registrations, fieldMeta, this::walkFromRoot);
    private boolean active = false;

    public Recorder(UI ui) {
        this.ui = ui;
    }

    /**
     * Begins a fresh recording at the current route and re-walks the tree after each navigation.
     * No-op while already recording.
     */
    public void start() {
        if (active) return;
        active = true;
        steps.clear();
        attached.clear();
        fieldMeta.clear();
        // Every recording begins with a navigate step to the route it started on.
        steps.add(new Step.Navigate(currentRoute()));
        registrations.add(ui.addAfterNavigationListener(e -> {
            // Events that arrive after stop() add nothing.
            if (!active) return;
            // The navigate step is added before the walk, so steps contributed by the new view's
            // components follow it.
            steps.add(new Step.Navigate(e.getLocation().getPath()));
            walk(ui);
        }));
        walk(ui);
    }

    public Recording stop() {
        active = false;
        registrations.forEach(Registration::remove);
        registrations.clear();
        // The snapshot is copied, so a later start() clearing these collections can't change a
        // returned Recording.
        return new Recording(List.copyOf(steps), Map.copyOf(fieldMeta));
    }

    public boolean isActive() {
        return active;
    }

    private String currentRoute() {
        return ui.getInternals().getActiveViewLocation().getPath();
    }

    private void walkFromRoot() {
        if (active) walk(ui);
    }

    private void walk(Component c) {
        // Subtrees marked data-draiv-control (the recorder's own controls) are never recorded.
        if ("true".equals(c.getElement().getAttribute("data-draiv-control"))) return;
        // The check before this line prunes the whole marked subtree, not just its root.
        attachListeners(c);
        ComponentReach.children(c).forEach(this::walk);
    }

    private void attachListeners(Component c) {
        // HashSet.add returns false for a node id seen before; such a component is skipped.
        if (!attached.add(c.getElement().getNode().getId())) return; // already attached
        CapabilityRegistry.global().of(c)
                .tryAs(Recordable.class)
                .ifPresent(r -> r.record(session));
    }
}
