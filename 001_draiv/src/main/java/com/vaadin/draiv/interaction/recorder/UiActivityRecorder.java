package com.vaadin.draiv.interaction.recorder;

import com.vaadin.draiv.interaction.Actor;
import com.vaadin.draiv.interaction.CurrentActor;
import com.vaadin.draiv.interaction.Interaction;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.draiv.interaction.Targets;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.query.ComponentReach;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-UI activity recorder. Walks the UI tree on attach, registers value,
 * click and selection listeners on every interesting component, and listens
 * for navigation. Skips any change driven by an in-flight MacroJob
 * ({@link CurrentActor#isProgrammatic}) so MacroJob mutations aren't
 * double-counted as user interactions.
 *
 * <p>The walker is idempotent — it tracks every component it has already
 * wired (by its element node id) so repeat walks only attach listeners to
 * new components. A component that detaches drops its listeners and is wired
 * again when it re-attaches.
 *
 * <p>Capacity / lifecycle: the recorder lives as a Vaadin-attached data
 * entry. The {@link InteractionLog} keeps a ring buffer of the most recent
 * 1000 events.
 */
public final class UiActivityRecorder {

    private final UI ui;
    private final InteractionLog log;

    private final List<Registration> registrations = new ArrayList<>();
    /**
     * Holds state-node ids of components already wired and still attached. Repeat walks skip them,
     * so listeners are never doubled.
     */
    private final Set<Integer> attached = new HashSet<>();

    /** Attach the recorder to a UI and start listening. Idempotent — repeat
     *  calls return the existing instance. */
    public static UiActivityRecorder attachTo(UI ui) {
        // Keyed by the class in the UI's data, so at most one recorder exists per UI.
        UiActivityRecorder existing = (UiActivityRecorder)
                ComponentUtil.getData(ui, UiActivityRecorder.class);
        if (existing != null) return existing;
        UiActivityRecorder r = new UiActivityRecorder(ui);
        // Stored before start(), so a nested attachTo for the same UI returns this instance
        // instead of wiring a second one.
        ComponentUtil.setData(ui, UiActivityRecorder.class, r);
        r.start();
        return r;
    }

    private UiActivityRecorder(UI ui) {
        this.ui = ui;
        // Shares the UI's single InteractionLog, creating it if absent.
        this.log = InteractionLog.of(ui);
    }

    private void start() {
        // The navigation listener is registered first, then the tree present at attach time is
        // walked once.
        registrations.add(ui.addAfterNavigationListener(e -> {
            // Programmatic navigation is not logged, but the newly mounted view still needs
            // listeners.
            if (CurrentActor.isProgrammatic(ui)) {
                // Walk anyway so newly-mounted views see listeners.
                walk(ui);
                return;
            }
            // An empty or null path is the root route, recorded as "/".
            String path = pathLabel(e.getLocation().getPath());
            log.emit(Interaction.of(InteractionKind.NAVIGATE)
                    .by(Actor.user())
                    .target(path)
                    .after(path)
                    .build());
            walk(ui);
        }));
        walk(ui);
    }

    private static String pathLabel(String path) {
        return path == null || path.isBlank() ? "/" : path;
    }

    private void walk(Component c) {
        // Subtrees marked as draiv controls are not recorded.
        if ("true".equals(c.getElement().getAttribute("data-draiv-control"))) {
            return;
        }
        attachListeners(c);
        ComponentReach.children(c).forEach(this::walk);
    }

    private void attachListeners(Component c) {
        // Set.add returns false for an id already seen, which makes repeat walks cheap and
        // idempotent.
        if (!attached.add(c.getElement().getNode().getId())) return;
        List<Registration> wired = new ArrayList<>();

        // Value-change for any HasValue<C, T> (TextField, ComboBox, etc.).
        // CurrentActor.isProgrammatic is checked synchronously inside to skip
        // MacroJob-driven writes.
        if (c instanceof HasValue<?, ?> hv) {
            wired.add(hv.addValueChangeListener(e -> {
                        // There are two separate guards. Server-side changes are never recorded,
                        // and client changes are dropped while a non-user actor is set.
                        if (!e.isFromClient()) return;
                        if (CurrentActor.isProgrammatic(ui)) return;
                        log.emit(Interaction.of(InteractionKind.SET)
                                .by(Actor.user())
                                .in(currentViewName())
                                .target(Targets.nameOf(c))
                                .before(e.getOldValue())
                                .after(e.getValue())
                                .build());
                        // Re-walk after each event because the change may have mounted new
                        // components. Already-wired ones are skipped.
                        walk(ui);
                    }));
        }

        // Button click — only client-side clicks are recorded.
        if (c instanceof Button button) {
            wired.add(button.addClickListener(e -> {
                if (!e.isFromClient()) return;
                if (CurrentActor.isProgrammatic(ui)) return;
                log.emit(Interaction.of(InteractionKind.CLICK)
                        .by(Actor.user())
                        .in(currentViewName())
                        .target(Targets.nameOf(c))
                        .build());
                walk(ui);
            }));
        }

        // Selection-value listener for Grid: row clicks fire selection events.
        if (c instanceof Grid<?> grid) {
            // Only the first selected item is recorded as after. No before value is captured.
            wired.add(grid.addSelectionListener(selevent -> {
                if (!selevent.isFromClient()) return;
                if (CurrentActor.isProgrammatic(ui)) return;
                log.emit(Interaction.of(InteractionKind.SET)
                        .by(Actor.user())
                        .in(currentViewName())
                        .target(Targets.nameOf(c))
                        .after(selevent.getFirstSelectedItem().orElse(null))
                        .build());
                walk(ui);
            }));
        }

        // A discarded dialog or form keeps no listeners here; one that comes back, such as a
        // cached view or a tab's content, is wired again when it re-attaches.
        wired.add(c.addDetachListener(e -> {
            wired.forEach(Registration::remove);
            registrations.removeAll(wired);
            attached.remove(c.getElement().getNode().getId());
            Registration[] back = new Registration[1];
            back[0] = c.addAttachListener(again -> {
                back[0].remove();
                walk(c);
            });
        }));
        registrations.addAll(wired);
    }

    private String currentViewName() {
        try {
            // Any RuntimeException yields a null view, so the listener still emits its record.
            return ui.getInternals().getActiveViewLocation().getPath();
        } catch (RuntimeException ignore) {
            return null;
        }
    }
}
