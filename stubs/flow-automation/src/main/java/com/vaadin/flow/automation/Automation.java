/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.query.ComponentQuery;
import com.vaadin.flow.component.query.Captions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import com.vaadin.flow.component.KeyModifier;

/**
 * Automation over a component subtree: queries, capabilities and operations, with filters that
 * make components (and their subtrees) invisible to it. Immutable: {@link #ignoring} and
 * {@link #within} return new instances.
 */
public final class Automation {

    private static final Set<String> WRITES = Set.of("settable", "activatable", "selectable", "indexable",
            "itemClickable", "pathActivatable");
    private static final Set<String> VALUE_WRITES = Set.of("settable", "selectable", "indexable");

    private final Component root;
    private final CapabilityRegistry registry;
    private final List<Predicate<Component>> ignored;

    private Automation(Component root, CapabilityRegistry registry, List<Predicate<Component>> ignored) {
        this.root = root;
        this.registry = registry;
        this.ignored = ignored;
    }

    /** Automation over {@code root} (a UI or any component) with the built-in capabilities. */
    public static Automation in(Component root) {
        return new Automation(root, CapabilityRegistry.global(), List.of());
    }

    /** Also leaves out the components {@code filter} matches, with their subtrees. */
    public Automation ignoring(Predicate<Component> filter) {
        List<Predicate<Component>> all = new ArrayList<>(ignored);
        all.add(filter);
        return new Automation(root, registry, List.copyOf(all));
    }

    /** The same automation narrowed to {@code component}'s subtree. */
    public Automation within(Component component) {
        return new Automation(component, registry, ignored);
    }

    public Component root() {
        return root;
    }

    /** Whether {@code component} or one of its ancestors is filtered out. */
    public boolean ignores(Component component) {
        for (Component c = component; c != null; c = c.getParent().orElse(null)) {
            if (ignoredHere(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean ignoredHere(Component c) {
        return ignored.stream().anyMatch(p -> p.test(c));
    }

    /** Components of {@code type} in this automation's subtree, in screen order. */
    public <T extends Component> ComponentQuery<T> query(Class<T> type) {
        return new ComponentQuery<>(type).from(root).skipping(this::ignoredHere);
    }

    /** The capabilities of {@code component}; none for a component this automation ignores. */
    public CapabilitySet of(Component component) {
        return ignores(component) ? new CapabilitySet(Captions.typeName(component)) : registry.of(component);
    }

    /**
     * Why {@code component} cannot be written to now: {@code hidden}, {@code disabled},
     * {@code read-only}; empty when it can.
     */
    public List<String> blockers(Component component) {
        List<String> reasons = new ArrayList<>();
        if (!component.getElement().isTextNode() && !component.isVisible()) {
            reasons.add("hidden");
        }
        if (!component.getElement().isEnabled()) {
            reasons.add("disabled");
        }
        if (component instanceof HasValue<?, ?> field && field.isReadOnly()) {
            reasons.add("read-only");
        }
        return reasons;
    }

    /**
     * Runs {@code operation} of capability {@code key} on {@code component}, with {@code args}
     * coerced to the operation's parameter types. Never throws for a refusal: an unknown
     * capability or operation, a blocked write or a failing operation gives a failed outcome.
     */
    public ActOutcome invoke(Component component, String key, String operation, List<Object> args) {
        CapabilityDescriptor descriptor = CapabilityDescriptor.forKey(key).orElse(null);
        if (descriptor == null) {
            return ActOutcome.failed("unknown-capability", "No capability '" + key + "'");
        }
        Object impl = of(component).find(key).orElse(null);
        if (impl == null) {
            return ActOutcome.failed("unsupported", Captions.typeName(component) + " is not " + key);
        }
        List<Object> given = args == null ? List.of() : args;
        CapabilityDescriptor.Operation op = descriptor.operations().stream()
                .filter(o -> o.name().equals(operation) && o.params().size() == given.size()).findFirst().orElse(null);
        if (op == null) {
            return ActOutcome.failed("unknown-operation", "'" + key + "' has no operation '" + operation + "' taking "
                    + given.size() + " argument(s)");
        }
        if (WRITES.contains(key)) {
            for (String blocker : blockers(component)) {
                if (!blocker.equals("read-only") || VALUE_WRITES.contains(key)) {
                    return ActOutcome.failed(blocker, Captions.typeName(component) + " is " + blocker);
                }
            }
        }
        Object[] values = new Object[given.size()];
        Class<?>[] types = new Class<?>[given.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                types[i] = op.params().get(i).type();
                values[i] = coerce(given.get(i), types[i]);
            }
        } catch (RuntimeException e) {
            return ActOutcome.failed("bad-argument", String.valueOf(e.getMessage()));
        }
        try {
            Method method = CapabilityDescriptor.TYPES.get(key).getMethod(operation, types);
            return ActOutcome.ok(method.invoke(impl, values));
        } catch (InvocationTargetException e) {
            return ActOutcome.failed("refused", String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            return ActOutcome.failed("unknown-operation", e.toString());
        }
    }

    private static Object coerce(Object value, Class<?> type) {
        if (type == Object.class) {
            return value;
        }
        if (type == String.class) {
            return value == null ? "" : value.toString();
        }
        if (type == int.class) {
            return value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().strip());
        }
        if (type == MouseButton.class) {
            return value instanceof MouseButton b ? b : MouseButton.valueOf(value.toString().strip().toUpperCase(Locale.ROOT));
        }
        if (type == Set.class) {
            Collection<?> names = value instanceof Collection<?> c ? c
                    : List.of(value.toString().replaceAll("[\\[\\]\"]", "").split(","));
            Set<KeyModifier> modifiers = new LinkedHashSet<>();
            for (Object name : names) {
                String text = name.toString().strip();
                if (!text.isEmpty()) {
                    modifiers.add(name instanceof KeyModifier k ? k : KeyModifier.valueOf(text.toUpperCase(Locale.ROOT)));
                }
            }
            return modifiers;
        }
        throw new IllegalArgumentException("Unsupported parameter type " + type.getSimpleName());
    }
}
