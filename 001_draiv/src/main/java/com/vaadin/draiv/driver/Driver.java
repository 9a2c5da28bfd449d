package com.vaadin.draiv.driver;

import com.vaadin.draiv.interaction.Actor;
import com.vaadin.draiv.interaction.CurrentActor;
import com.vaadin.draiv.interaction.Interaction;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.draiv.interaction.Targets;
import com.vaadin.flow.automation.ActOutcome;
import com.vaadin.flow.automation.Activatable;
import com.vaadin.flow.automation.Automation;
import com.vaadin.flow.automation.CapabilityNotSupportedException;
import com.vaadin.flow.automation.CapabilitySet;
import com.vaadin.flow.automation.Indexable;
import com.vaadin.flow.automation.Selectable;
import com.vaadin.flow.automation.Settable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.Selector;
import com.vaadin.flow.internal.CurrentInstance;
import com.vaadin.flow.server.Command;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed facade over Flow's {@link Automation} surface, attributing every operation to a
 * {@link com.vaadin.draiv.interaction.Actor} and emitting a {@link Interaction} to the per-UI
 * {@link InteractionLog}. Construct via {@link #runIn(UI, java.util.function.Function)} or
 * {@link #runInAsync(UI, java.util.function.Function)}.
 *
 * <p>High-level operations ({@link #click}, {@link #set}, {@link #select}, {@link #selectByIndex},
 * {@link #read}) require their capability and log the interaction. {@link #navigate} logs a
 * navigation. {@link #describe} and {@link #describeUi} do not emit interactions. {@link #find} and
 * {@link #findAll} are raw query access and do not emit interactions.
 */
public final class Driver {

    private static final Logger log = LoggerFactory.getLogger(Driver.class);

    private final UI ui;
    private final Actor actor;
    private final Automation automation;

    private Driver(UI ui, Actor actor) {
        this.ui = ui;
        // A null actor falls back to the system actor, so actor() never returns null and every
        // emitted interaction carries an actor.
        this.actor = actor == null ? Actor.system() : actor;
        // Components tagged {@code data-draiv-control="true"}, or nested under such a component, are
        // ignored by every query and capability lookup of this driver.
        this.automation = Automation.in(ui).ignoring(Driver::underDraivControl);
    }

    public Actor actor() {
        return actor;
    }

    /**
     * Run {@code script} inside {@code ui}'s lock as {@link Actor#system() system} and return its
     * value. Blocks until the script completes. To run as another actor, use
     * {@link #runIn(UI, Actor, java.util.function.Function)}.
     */
    public static <T> T runIn(UI ui, Function<Driver, T> script) {
        return runIn(ui, Actor.system(), script);
    }

    /**
     * Run {@code script} inside {@code ui}'s lock on behalf of {@code actor} and return its value.
     * Blocks until the script completes. Use the non-actor overloads to stay as the system actor.
     */
    public static <T> T runIn(UI ui, Actor actor, Function<Driver, T> script) {
        CompletableFuture<T> future = runInAsync(ui, actor, script);
        try {
            return future.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before throwing, so code further up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new DriverException("Interrupted while driving UI", ex);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Runtime exceptions from the script, DriverException included, are rethrown unwrapped
            // so callers see the original type. Only checked exceptions and Errors are logged and
            // wrapped.
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            log.error("Failed to drive UI", cause);
            throw new DriverException("Failed to drive UI: "
                    + (cause == null ? "unknown cause" : cause), cause);
        }
    }

    /**
     * Asynchronous variant — returns a {@link CompletableFuture} as the {@link Actor#system() system} actor.
     */
    public static <T> CompletableFuture<T> runInAsync(UI ui, Function<Driver, T> script) {
        return runInAsync(ui, Actor.system(), script);
    }

    /**
     * Asynchronous variant — returns a {@link CompletableFuture} on {@code actor}'s behalf. If
     * {@code ui} is already current, or the caller already holds its session lock, the script runs
     * inline; otherwise it is scheduled through {@link UI#access(Command)}. Calling while a different
     * UI is current completes the future exceptionally.
     */
    public static <T> CompletableFuture<T> runInAsync(
            UI ui, Actor actor, Function<Driver, T> script) {
        // Checked first because every later branch compares against or dereferences ui.
        if (ui == null) {
            throw new DriverException("ui must not be null");
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // Order matters: a different current UI is refused before the lock check, so a script
        // never runs against one UI while another is current.
        UI current = UI.getCurrent();
        if (current != null && current != ui) {
            // Another UI is current on this thread; driving this one inline is refused.
            result.completeExceptionally(
                    new DriverException(
                            "Cannot drive a different UI from inside an active UI thread"));
        } else if (current == ui
                || ui.getSession().hasLock()) {
            // Already on this UI, or the caller holds its session lock: run inline.
            complete(result, () -> runWithCurrent(ui, actor, script));
        } else {
            // No current UI and no session lock: schedule through access.
            try {
                // The future is completed from inside the access callback, once the session lock
                // is held.
                ui.access(() -> complete(result, () -> runWithCurrent(ui, actor, script)));
            } catch (RuntimeException ex) {
                // access itself can throw, for example when the UI is detached. That failure goes
                // to the future rather than to the caller.
                result.completeExceptionally(ex);
            }
        }
        return result;
    }

    public UI ui() {
        return ui;
    }

    public void navigate(String location) {
        // Captured before navigating, because afterwards the active location is the new one.
        String fromView = currentViewName();
        ui.navigate(location);
        String to = pathLabel(location);
        emit(Interaction.of(InteractionKind.NAVIGATE).target(to).after(to), fromView);
    }

    public <T extends Component> T navigate(Class<T> view) {
        String fromView = currentViewName();
        ui.navigate(view);
        // The first entry of the active router chain is the routed view. Any other class here
        // means the navigation landed somewhere other than the requested view.
        Object current = ui.getInternals().getActiveRouterTargetsChain().get(0);
        if (!view.isInstance(current)) {
            throw new DriverException(
                    "Navigation to " + view.getSimpleName() + " resulted in "
                            + current.getClass().getSimpleName());
        }
        emit(
                Interaction.of(InteractionKind.NAVIGATE)
                        .target(view.getSimpleName())
                        .after(view.getSimpleName()),
                fromView);
        return view.cast(current);
    }

    /**
     * Label for a navigate location in the interaction log: the location as given, or {@code "/"}
     * when it is null or blank.
     */
    private static String pathLabel(String path) {
        return path == null || path.isBlank() ? "/" : path;
    }

    public <T extends Component> T find(Class<T> type, Selector selector) {
        List<T> matches = findAll(type, selector);
        // Zero matches and several matches both fail. The message reports the count, so "found 0"
        // and "found 3" can be told apart.
        if (matches.size() != 1) {
            throw new DriverException(
                    "No unique " + type.getSimpleName() + " for " + selector + ": found "
                            + matches.size());
        }
        return matches.getFirst();
    }

    public Component find(Selector selector) {
        return find(Component.class, selector);
    }

    public List<Component> findAll(Selector selector) {
        return findAll(Component.class, selector);
    }

    private <T extends Component> List<T> findAll(Class<T> type, Selector selector) {
        // Components under a draiv control never appear here, because of the ignoring filter set
        // in the constructor.
        return automation.query(type).and(selector).all();
    }

    /**
     * Resolve a ref-string to a live {@link Component}. Unlike {@link #find}, raises no error when
     * the ref is unknown; returns empty.
     */
    public Optional<Component> findByRef(String ref) {
        // Unlike find, several matches are not an error: the first one is returned.
        return findAll(Component.class, By.ref(ref)).stream().findFirst();
    }

    public void set(Selector selector, Object value) {
        Component component = find(selector);
        // Read before the set. readValue never throws, so a non-readable component records null
        // rather than failing the set.
        Object before = readValue(component);
        // Capability lookup and the set share one try. Only CapabilityNotSupportedException is
        // translated; other failures from set propagate.
        try {
            automation.of(component).as(Settable.class).set(value);
        } catch (CapabilityNotSupportedException ex) {
            throw new DriverException(
                    "Component for " + selector + " is not settable: "
                            + component.getClass().getSimpleName(),
                    ex);
        }
        // The after value is read back from the component rather than taken from the argument, so
        // the log shows what the component actually holds.
        emitSet(component, before, readValue(component));
    }

    /** Emit an observation of {@code name}; never drives. {@code name} is the correlation key. */
    public Object read(String name, Selector selector) {
        Component component = find(selector);
        Object value = readValue(component);
        // A null or blank name falls back to the component's own name as the correlation key.
        String target =
                name == null || name.isBlank() ? Targets.nameOf(component) : name;
        emit(Interaction.of(InteractionKind.READ).target(target).after(value));
        return value;
    }

    public void click(Selector selector) {
        Component component = find(selector);
        try {
            automation.of(component).as(Activatable.class).activate();
        } catch (CapabilityNotSupportedException ex) {
            throw new DriverException(
                    "Component for " + selector + " is not activatable: "
                            + component.getClass().getSimpleName(),
                    ex);
        }
        emit(Interaction.of(InteractionKind.CLICK).target(Targets.nameOf(component)));
    }

    /**
     * Invoke a named op on a capability of a resolved component. Generic dispatcher for calls that
     * arrive as {@code (capability, op, args)}. Emits the appropriate interaction kind based on
     * capability.
     */
    public ActOutcome apply(
            Component component,
            String capability,
            String operation,
            List<Object> args,
            String captureName) {
        // A before value is captured only for "settable"; other capabilities log no before.
        Object before = "settable".equals(capability) ? readValue(component) : null;
        // Null args are passed on as an empty list.
        ActOutcome outcome = automation.invoke(component, capability, operation, args == null ? List.of() : args);
        // A failed outcome is returned without emitting any interaction.
        if (!outcome.ok()) {
            return outcome;
        }
        switch (capability) {
            case "settable" -> emitSet(component, before, readValue(component));
            case "activatable" ->
                    emit(
                            Interaction.of(InteractionKind.CLICK)
                                    .target(Targets.nameOf(component)));
            // "readable" always logs a read, using the component name when captureName is blank.
            case "readable" -> emitRead(component, captureName, outcome.result());
            default -> {
                // Other capabilities log a read only when the caller asked for a capture and the
                // operation produced a non-null result.
                if (captureName != null && !captureName.isBlank() && outcome.result() != null) {
                    emitRead(component, captureName, outcome.result());
                }
            }
        }
        return outcome;
    }

    private void emitRead(Component component, String captureName, Object value) {
        String target =
                captureName == null || captureName.isBlank()
                        ? Targets.nameOf(component)
                        : captureName;
        emit(Interaction.of(InteractionKind.READ).target(target).after(value));
    }

    /**
     * Select the item whose visible content matches {@code query} on a {@link Selectable}. Composite
     * content is matched with {@code selectByContentMatching}, otherwise {@code selectByContent} is
     * used. Emits a {@link InteractionKind#SET SET} transition capturing the before / after value.
     */
    public Object select(Selector selector, String query) {
        Component component = find(selector);
        Selectable selectable;
        // Fully qualified to avoid a clash with java.lang.Readable, which is imported implicitly.
        com.vaadin.flow.automation.Readable readable;
        // Both Selectable and Readable are required. Missing either one is reported as "not
        // selectable".
        try {
            CapabilitySet caps = automation.of(component);
            selectable = caps.as(Selectable.class);
            readable = caps.as(com.vaadin.flow.automation.Readable.class);
        } catch (CapabilityNotSupportedException ex) {
            throw new DriverException(
                    "Component for "
                            + selector
                            + " is not selectable: "
                            + component.getClass().getSimpleName(),
                    ex);
        }
        // Multi-select components report a collection through values(); single-select components
        // report value().
        Object before = selectable.multiSelect() ? readable.values() : readable.value();
        if (selectable.compositeContent()) {
            selectable.selectByContentMatching(query);
        } else {
            selectable.selectByContent(query);
        }
        Object after = selectable.multiSelect() ? readable.values() : readable.value();
        emit(
                Interaction.of(InteractionKind.SET)
                        .target(Targets.nameOf(component))
                        .before(before)
                        .after(after));
        return after;
    }

    /**
     * Select by index on an {@link Indexable}. Emits {@link InteractionKind#SET SET} with the before /
     * after values the component reports.
     */
    public Object selectByIndex(Selector selector, int index) {
        Component component = find(selector);
        Indexable indexable;
        Selectable selectable;
        com.vaadin.flow.automation.Readable readable;
        // All three capabilities must be present before anything is changed. Missing any one is
        // reported as "not index-selectable".
        try {
            CapabilitySet caps = automation.of(component);
            indexable = caps.as(Indexable.class);
            selectable = caps.as(Selectable.class);
            readable = caps.as(com.vaadin.flow.automation.Readable.class);
        } catch (CapabilityNotSupportedException ex) {
            throw new DriverException(
                    "Component for "
                            + selector
                            + " is not index-selectable: "
                            + component.getClass().getSimpleName(),
                    ex);
        }
        Object before = selectable.multiSelect() ? readable.values() : readable.value();
        indexable.selectByIndex(index);
        Object after = selectable.multiSelect() ? readable.values() : readable.value();
        emit(
                Interaction.of(InteractionKind.SET)
                        .target(Targets.nameOf(component))
                        .before(before)
                        .after(after));
        return after;
    }

    /**
     * Options reported by the component's {@code Readable} capability. No interaction emitted —
     * observation, not intent. Throws {@link DriverException} if the component does not expose
     * {@link com.vaadin.flow.automation.Readable Readable}.
     */
    public List<String> options(Selector selector, String filter, int offset, int limit) {
        // Read-only: no interaction is emitted, unlike select.
        Component component = find(selector);
        try {
            return automation.of(component)
                    .as(com.vaadin.flow.automation.Readable.class)
                    .options(filter, offset, limit);
        } catch (CapabilityNotSupportedException ex) {
            throw new DriverException(
                    "Component for "
                            + selector
                            + " has no options: "
                            + component.getClass().getSimpleName(),
                    ex);
        }
    }

    /**
     * @deprecated use {@link #select}; this delegates to it.
     */
    @Deprecated
    public Object selectRow(String ref, String query) {
        return select(By.ref(ref), query);
    }

    public String describe() {
        Component view = currentView();
        return Describe.of(view);
    }

    public String describeUi() {
        return Describe.of(ui);
    }

    private Component currentView() {
        List<HasElement> chain = ui.getInternals().getActiveRouterTargetsChain();
        if (chain.isEmpty()) {
            throw new DriverException("No active view");
        }
        Object first = chain.get(0);
        if (first instanceof Component c) {
            return c;
        }
        throw new DriverException("Active view is not a Component: " + first.getClass().getName());
    }

    // --- internals ---

    private static <T> T runWithCurrent(UI ui, Actor actor, Function<Driver, T> script) {
        // Makes ui current so UI.getCurrent() works inside the script. The returned map restores
        // the prior thread state in the finally block.
        Map<Class<?>, CurrentInstance> previous = CurrentInstance.setCurrent(ui);
        // Make the actor current for the UI while the script runs; the previous one is restored after.
        Actor previousActor = CurrentActor.get(ui);
        // CurrentActor is keyed by UI, so a nested run on the same UI restores the outer actor
        // when it finishes.
        CurrentActor.set(ui, actor);
        try {
            return script.apply(new Driver(ui, actor));
        } finally {
            // Teardown runs in reverse order of setup and happens even when the script throws.
            CurrentActor.set(ui, previousActor);
            CurrentInstance.restoreInstances(previous);
        }
    }

    private void emit(Interaction.Builder builder) {
        // Actor and view are stamped at emission time, so the view is the one active after the
        // operation ran.
        emit(builder, currentViewName());
    }

    /** Navigate names the view it left, captured before navigating. */
    private void emit(Interaction.Builder builder, String view) {
        InteractionLog.of(ui).emit(builder.by(actor).in(view).build());
    }

    private void emitSet(Component component, Object before, Object after) {
        emit(
                Interaction.of(InteractionKind.SET)
                        .target(Targets.nameOf(component))
                        .before(before)
                        .after(after));
    }

    private String currentViewName() {
        try {
            // Any failure while resolving the location yields null rather than breaking the
            // operation being logged.
            return ui.getInternals().getActiveViewLocation().getPath();
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    /**
     * Current value of {@code component} for interaction-record bookkeeping ({@code before}/{@code
     * after} values). Never throws: a component lacking {@code Readable} — or whose value can't be
     * read — contributes {@code null}.
     */
    private Object readValue(Component component) {
        try {
            // Any runtime failure, including a missing Readable capability, yields null.
            return automation.of(component)
                    .as(com.vaadin.flow.automation.Readable.class)
                    .value();
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    /**
     * True when {@code component} or any of its ancestors is a draiv control (per
     * {@link #isDraivControl}).
     */
    private static boolean underDraivControl(Component component) {
        // Walks from the component up to the root. An empty parent ends the loop.
        for (Component c = component; c != null; c = c.getParent().orElse(null)) {
            if (isDraivControl(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code component} carries the owned-control marker {@code data-draiv-control="true"}
     * and must not be reached by the driver.
     */
    private static boolean isDraivControl(Component component) {
        // Only the exact string "true" counts. A missing attribute, or any other value such as
        // "TRUE", is not a control.
        return "true".equals(component.getElement().getAttribute("data-draiv-control"));
    }

    /**
     * Completes {@code result} with either the supplier's value or any thrown {@link Throwable}.
     */
    private static <T> void complete(CompletableFuture<T> result, ThrowingSupplier<T> supplier) {
        try {
            // Throwable, Errors included, is caught so the future always completes. Otherwise a
            // failure inside the access callback would leave runIn blocked on get() forever.
            result.complete(supplier.get());
        } catch (Throwable t) {
            result.completeExceptionally(t);
        }
    }

    /** Same shape as {@link java.util.function.Supplier#get()}. */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get();
    }
}
