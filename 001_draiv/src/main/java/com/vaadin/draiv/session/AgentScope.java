package com.vaadin.draiv.session;

import com.vaadin.flow.automation.Automation;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A boundary on what an AI turn may see and touch.
 * <p>
 * Created {@linkplain #within(Component) within} a component — typically the
 * view that hosts the launchers — a scope narrows every turn started through
 * it to that component's subtree. {@link #excluding(Component...) excluding}
 * withholds given components and everything below them.
 * <p>
 * The scope is installed per turn and removed when that turn resolves or
 * fails. Scopes applied to one UI form a stack; the innermost active one wins.
 */
public final class AgentScope {

    private final Component root;

    private final Set<Component> excluded;

    private AgentScope(Component root, Set<Component> excluded) {
        this.root = root;
        this.excluded = excluded;
    }

    /**
     * @param root the component whose subtree bounds the turn
     * @return a scope confined to {@code root}
     */
    public static AgentScope within(Component root) {
        return new AgentScope(root, Set.of());
    }

    /**
     * @return a scope that sees the whole UI
     */
    public static AgentScope wholeUi() {
        return new AgentScope(null, Set.of());
    }

    /**
     * Hides {@code components} and their descendants from every turn run
     * through this scope. Adds to the exclusions already configured on this
     * scope.
     *
     * @param components the components to withhold
     * @return a scope with the added exclusions
     */
    public AgentScope excluding(Component... components) {
        // Exclusion compares instances, not equals(). This scope is left unchanged and a new one
        // is returned.
        Set<Component> all = Collections.newSetFromMap(new IdentityHashMap<>());
        all.addAll(excluded);
        all.addAll(List.of(components));
        return new AgentScope(root, Collections.unmodifiableSet(all));
    }

    /**
     * True when {@code component} or any tree ancestor is an excluded instance.
     */
    private boolean isExcluded(Component component) {
        // The component itself is checked first, then each parent up to the root.
        for (Component current = component; current != null; current = current.getParent().orElse(null)) {
            if (excluded.contains(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes this scope onto the given UI: {@link #automationFor} returns its
     * confined automation until the returned registration is removed.
     * {@link UiAssistant} wraps each turn with this.
     */
    public Registration applyTo(UI ui) {
        // Each UI has its own stack, kept in the UI's component data and created on first use.
        var stack = stack(ui);
        stack.add(this);

        // This removes this instance wherever it sits, so overlapping turns may end in any order.
        // Push and pop both happen under the UI lock, as UiAssistant calls this on the UI thread
        // and removes it through ui.access.
        return () -> stack.remove(this);
    }

    /**
     * Builds an automation confined by the innermost active scope on {@code ui},
     * or empty when no scope is active.
     */
    public static Optional<Automation> automationFor(UI ui) {
        var stack = stack(ui);
        if (stack.isEmpty()) {
            return Optional.empty();
        }

        // The innermost scope is the one pushed last.
        AgentScope scope = stack.get(stack.size() - 1);
        // A null root means the automation covers the whole UI.
        Automation automation = Automation.in(scope.root != null ? scope.root : ui);

        // The exclusion filter is added only when there is something to exclude.
        return Optional.of(scope.excluded.isEmpty() ? automation : automation.ignoring(scope::isExcluded));
    }

    /**
     * Whether the innermost active scope on {@code ui} is confined to a component, so the turn
     * may not leave the current view. False when no scope is active or it sees the whole UI.
     */
    public static boolean confinesToView(UI ui) {
        var stack = stack(ui);
        return !stack.isEmpty() && stack.get(stack.size() - 1).root != null;
    }

    @SuppressWarnings("unchecked")
    private static List<AgentScope> stack(UI ui) {
        Object stack = ComponentUtil.getData(ui, AgentScope.class.getName());

        if (stack == null) {
            stack = new ArrayList<AgentScope>();

            ComponentUtil.setData(ui, AgentScope.class.getName(), stack);
        }

        return (List<AgentScope>) stack;
    }
}
