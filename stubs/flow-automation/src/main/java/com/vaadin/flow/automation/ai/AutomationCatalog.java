/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation.ai),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation.ai;

import com.vaadin.flow.automation.ActOutcome;
import com.vaadin.flow.automation.Automation;
import com.vaadin.flow.automation.CapabilityDescriptor;
import com.vaadin.flow.automation.Selectable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridCells;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.Captions;
import com.vaadin.flow.component.query.ComponentReach;
import com.vaadin.flow.component.query.Selector;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.component.snapshot.DescriptionContributors;
import com.vaadin.flow.data.provider.HasDataView;
import com.vaadin.flow.data.provider.HasListDataView;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The screen as an agent reads and drives it: a tree of {@link NodeView}s with handles, and
 * actions addressed by handle or selector.
 *
 * <p>A target is a handle or selector as JSON text or a map, with the keys {@code id},
 * {@code ref}, {@code label} (label, accessible name, placeholder or button caption),
 * {@code text}, {@code placeholder}, {@code type} (class name), optionally {@code index}
 * (0-based in screen order, -1 for the last) and {@code within} (the container, as a handle or
 * selector); or a {@link Selector}; or a ref string. A target that matches nothing fails with the
 * reason {@code no match}.
 */
public class AutomationCatalog {

    private static final Set<String> BLOCKERS = Set.of("hidden", "disabled", "read-only");
    private static final Set<String> KEYS = Set.of("id", "ref", "label", "text", "placeholder", "type");

    private final Automation automation;

    /** A catalog over {@code root} (a UI or an overlay). */
    public AutomationCatalog(Component root) {
        this(Automation.in(root));
    }

    /** A catalog that honours the automation's root and filters. */
    public AutomationCatalog(Automation automation) {
        this.automation = automation;
    }

    /** The tree at {@code sel} (the root when null), or null when {@code sel} matches nothing. */
    public NodeView inspect(String sel, DescribeOptions options) {
        Component node = sel == null ? automation.root() : resolve(sel).component();
        return node == null ? null : view(node, options, 1);
    }

    /** Runs one capability operation on the target. */
    public ActResult apply(String sel, String capability, String operation, List<Object> args) {
        return act(sel, capability, operation, args);
    }

    /** Navigates the UI; the result's {@code affected} is the screen landed on. */
    public ActResult navigate(String location) {
        Component root = automation.root();
        UI ui = root instanceof UI u ? u : root.getUI().orElse(null);
        if (ui == null) {
            return ActResult.failed("not attached", "The screen is not attached to a UI");
        }
        try {
            ui.navigate(location == null ? "" : location);
        } catch (RuntimeException e) {
            return ActResult.failed("navigation failed: " + e.getMessage(), "navigation failed");
        }
        return new ActResult(true, null, inspect(null, DescribeOptions.summary()), List.of(), "navigated to " + location);
    }

    /** The capabilities of the target, or (for null) every capability present on the screen, each once. */
    public List<CapabilityDescriptor> listCapabilities(String sel) {
        Set<String> keys = new LinkedHashSet<>();
        if (sel == null) {
            shownTree(automation.root()).forEach(c -> keys.addAll(automation.of(c).keys()));
        } else {
            Target target = resolve(sel);
            if (target.component() == null) {
                throw new IllegalArgumentException(target.problem() + ": " + sel);
            }
            keys.addAll(automation.of(target.component()).keys());
        }
        return CapabilityDescriptor.all().stream().filter(d -> keys.contains(d.key())).toList();
    }

    /** The core capabilities plus every other one present on the screen. */
    public List<CapabilityDescriptor> vocabulary() {
        Set<String> keys = new LinkedHashSet<>();
        CapabilityDescriptor.core().forEach(d -> keys.add(d.key()));
        listCapabilities(null).forEach(d -> keys.add(d.key()));
        return CapabilityDescriptor.all().stream().filter(d -> keys.contains(d.key())).toList();
    }

    public ActResult set(Object target, String value) {
        return act(target, "settable", "set", List.of(value == null ? "" : value));
    }

    public ActResult activate(Object target) {
        return act(target, "activatable", "activate", List.of());
    }

    /**
     * Selects by content: a grid's first row whose text (or, with {@code column}, whose cell in
     * that column) contains {@code query} in any case, an option whose label is {@code query}.
     */
    public ActResult select(Object target, String query, String column) {
        Target t = resolve(target);
        if (t.component() == null) {
            return ActResult.failed(t.problem(), t.problem() + ": " + target);
        }
        Component c = t.component();
        if (column != null && !column.isBlank() && c instanceof Grid<?> grid) {
            int row = rowWithCell(grid, column, query);
            return row < 0 ? ActResult.failed("no row matches '" + query + "' in column " + column, "no row")
                    : result(c, automation.invoke(c, "indexable", "selectByIndex", List.of(row)));
        }
        boolean composite = automation.of(c).tryAs(Selectable.class).map(Selectable::compositeContent).orElse(false);
        return result(c, automation.invoke(c, "selectable", composite ? "selectByContentMatching" : "selectByContent",
                List.of(query == null ? "" : query)));
    }

    public ActResult selectByIndex(Object target, int index) {
        return act(target, "indexable", "selectByIndex", List.of(index));
    }

    private static <T> int rowWithCell(Grid<T> grid, String column, String query) {
        Grid.Column<T> col = grid.getColumns().stream()
                .filter(c -> column.equals(c.getHeaderText()) || column.equals(c.getKey())).findFirst().orElse(null);
        List<T> rows = GridCells.items(grid, 0, GridCells.SCAN_LIMIT);
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (int i = 0; col != null && i < rows.size(); i++) {
            if (GridCells.text(col, rows.get(i)).toLowerCase(Locale.ROOT).contains(needle)) {
                return i;
            }
        }
        return -1;
    }

    private ActResult act(Object target, String capability, String operation, List<Object> args) {
        Target t = resolve(target);
        if (t.component() == null) {
            return ActResult.failed(t.problem(), t.problem() + ": " + target);
        }
        return result(t.component(), automation.invoke(t.component(), capability, operation, args));
    }

    private ActResult result(Component c, ActOutcome outcome) {
        NodeView affected = view(c, new DescribeOptions(1, false), 1);
        if (outcome.ok()) {
            return new ActResult(true, outcome.result(), affected, List.of(), outcome.detail());
        }
        List<String> reasons = outcome.reasons().stream()
                .map(r -> BLOCKERS.contains(r.code()) ? r.code() : r.code() + ": " + r.detail()).toList();
        return new ActResult(false, null, affected, reasons, outcome.detail());
    }

    // --- the tree ---

    private NodeView view(Component c, DescribeOptions options, int level) {
        List<NodeView> children = new ArrayList<>();
        if ((options.maxDepth() == null || level < options.maxDepth()) && !DescriptionContributors.global().opaque(c)) {
            shownChildren(c).forEach(child -> children.add(view(child, options, level + 1)));
        }
        List<String> can = automation.of(c).keys();
        List<String> reasons = can.isEmpty() ? List.of() : automation.blockers(c);
        String label = Captions.label(c) != null ? Captions.label(c) : Captions.ariaLabel(c);
        String type = c.getClass().getName().startsWith("com.vaadin.") ? Captions.typeName(c) : c.getClass().getName();
        return new NodeView(type, c.getId().orElse(null), label, Captions.text(c), value(c),
                c instanceof HasValue<?, ?> hv && hv.isRequiredIndicatorVisible(),
                c instanceof HasValidation hv && hv.isInvalid(),
                c instanceof HasValidation hv ? hv.getErrorMessage() : null,
                can, reasons.isEmpty(), reasons, DescriptionContributors.global().describe(c, options),
                handle(c), children);
    }

    /** A field's value; an option component's selection as its label(s); null when empty. */
    private static Object value(Component c) {
        if (!(c instanceof HasValue<?, ?> field) || c instanceof Grid<?>) {
            return null;
        }
        Object value = field.getValue();
        boolean options = c instanceof HasListDataView<?, ?> || c instanceof HasDataView<?, ?, ?>;
        if (value instanceof Collection<?> values) {
            return values.isEmpty() ? null : values.stream()
                    .map(v -> options ? Captions.itemLabel(c, v) : String.valueOf(v)).collect(Collectors.joining(", "));
        }
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return options ? Captions.itemLabel(c, value) : value;
    }

    private static String handle(Component c) {
        ObjectNode handle = JacksonUtils.createObjectNode();
        c.getId().ifPresentOrElse(id -> handle.put("id", id), () -> handle.put("ref", By.refOf(c).describe()));
        return handle.toString();
    }

    /**
     * The children inspect shows and targets reach: not filtered out, visible, not hidden by a
     * contributor, and not bare text nodes (their text is part of the parent's own text).
     */
    private Stream<Component> shownChildren(Component c) {
        return ComponentReach.children(c).filter(child -> !child.getElement().isTextNode()
                && !automation.ignores(child) && child.isVisible()
                && !DescriptionContributors.global().hides(child));
    }

    private Stream<Component> shownTree(Component root) {
        Stream<Component> below = DescriptionContributors.global().opaque(root) ? Stream.empty()
                : shownChildren(root).flatMap(this::shownTree);
        return Stream.concat(Stream.of(root), below);
    }

    // --- targets ---


    private record Target(Component component, String problem) {
    }

    private Target resolve(Object target) {
        if (target instanceof Selector selector) {
            return pick(shownTree(automation.root()).filter(selector::test).toList(), null, false);
        }
        ObjectNode spec;
        if (target instanceof Map<?, ?> map) {
            spec = JacksonUtils.getMapper().valueToTree(map);
        } else {
            String text = Objects.toString(target, "").strip();
            if (!text.startsWith("{")) {
                spec = JacksonUtils.createObjectNode().put("ref", text);
            } else {
                try {
                    spec = JacksonUtils.readTree(text);
                } catch (RuntimeException e) {
                    return new Target(null, "no match");
                }
            }
        }
        return resolve(spec);
    }

    private Target resolve(ObjectNode spec) {
        Component scope = automation.root();
        JsonNode within = spec.get("within");
        if (within != null) {
            Target container = within.isObject() ? resolve((ObjectNode) within) : resolve(within.asString());
            if (container.component() == null) {
                return container;
            }
            scope = container.component();
        }
        Predicate<Component> test = c -> true;
        for (String key : JacksonUtils.getKeys(spec)) {
            if (key.equals("index") || key.equals("within")) {
                continue;
            }
            if (!KEYS.contains(key)) {
                return new Target(null, "no match");
            }
            test = test.and(matcher(key, spec.get(key).asString()));
        }
        Component container = scope;
        List<Component> matches = shownTree(scope).filter(c -> c != container).filter(test).toList();
        Integer index = spec.has("index") ? spec.get("index").asInt() : null;
        return pick(matches, index, spec.has("id") || spec.has("ref"));
    }

    private static Target pick(List<Component> matches, Integer index, boolean handle) {
        if (matches.isEmpty()) {
            return new Target(null, "no match");
        }
        if (index != null) {
            int i = index < 0 ? matches.size() + index : index;
            return i >= 0 && i < matches.size() ? new Target(matches.get(i), null) : new Target(null, "no match");
        }
        if (matches.size() > 1 && !handle) {
            return new Target(null, "ambiguous: " + matches.size() + " components match; add \"index\" (0-based, screen order)");
        }
        return new Target(matches.get(0), null);
    }

    private static Predicate<Component> matcher(String key, String value) {
        return switch (key) {
            case "id" -> c -> value.equals(c.getId().orElse(null));
            case "ref" -> By.ref(value)::test;
            case "label" -> c -> Captions.matches(c, value);
            case "text" -> c -> value.equals(Captions.text(c)) || value.equals(Captions.buttonText(c));
            case "placeholder" -> c -> value.equals(Captions.placeholder(c));
            default -> c -> value.equals(Captions.typeName(c)) || value.equals(c.getClass().getName());
        };
    }
}
