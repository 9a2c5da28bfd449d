/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A capability key with its description and callable operations. Operation names are the method
 * names of the capability interface; {@link Automation#invoke} coerces arguments to the parameter
 * types given here.
 */
public record CapabilityDescriptor(String key, String description, List<Operation> operations) {

    public record Operation(String name, String description, List<Param> params) {
    }

    public record Param(String name, Class<?> type, String description) {
    }

    /** Capability interfaces by key, in vocabulary order. */
    static final Map<String, Class<?>> TYPES = new LinkedHashMap<>();

    private static final List<CapabilityDescriptor> ALL;

    static {
        for (Class<?> type : List.of(Settable.class, Activatable.class, Readable.class, Selectable.class,
                Indexable.class, ItemClickable.class, PathActivatable.class)) {
            TYPES.put(CapabilitySet.keyOf(type), type);
        }
        ALL = List.of(
                new CapabilityDescriptor("settable", "A field whose value can be set.", List.of(
                        op("set", "Set the value, as a user would type or pick it.",
                                new Param("value", Object.class, "The value as text: numbers, ISO dates "
                                        + "(yyyy-MM-dd), true/false, or an option's label; several labels "
                                        + "separated by commas for a multi-select.")))),
                new CapabilityDescriptor("activatable", "Something to click: a button or a clickable element.",
                        List.of(op("activate", "Click it."))),
                new CapabilityDescriptor("readable", "A component with a value or options to read.", List.of(
                        op("value", "The current value (a grid's selected row)."),
                        op("values", "The current value as a list (a multi-select's selection)."),
                        op("options", "The option labels, filtered and paged.",
                                new Param("filter", String.class, "Substring of the label, any case; empty for all."),
                                new Param("offset", int.class, "How many matches to skip."),
                                new Param("limit", int.class, "How many to return.")))),
                new CapabilityDescriptor("selectable", "Options or rows picked by what they show.", List.of(
                        op("selectByContent", "Select the option whose label is exactly this.",
                                new Param("content", String.class, "The option's label.")),
                        op("selectByContentMatching", "Select the first option or row whose text contains this, any case.",
                                new Param("text", String.class, "Part of the option's label or the row's cells.")))),
                new CapabilityDescriptor("indexable", "Options or rows picked by position.", List.of(
                        op("selectByIndex", "Select the item at this position in displayed order.",
                                new Param("index", int.class, "0-based position.")))),
                new CapabilityDescriptor("itemClickable", "Rows that can be clicked, or right-clicked for a context menu.", List.of(
                        op("clickItem", "Click a row.",
                                new Param("row", int.class, "0-based row index."),
                                new Param("button", MouseButton.class, "LEFT, MIDDLE or RIGHT (RIGHT opens the context menu)."),
                                new Param("modifiers", Set.class, "Held keys, e.g. [\"SHIFT\"]; empty for none.")),
                        op("rightClickItem", "Open the context menu on a row.",
                                new Param("row", int.class, "0-based row index."),
                                new Param("column", String.class, "Header or key of the column clicked; empty for none.")))),
                new CapabilityDescriptor("pathActivatable", "A menu whose items are activated by path.", List.of(
                        op("activateItem", "Activate a menu item.",
                                new Param("path", String.class, "Item texts from the top level down, separated by ' > '.")))));
    }

    private static Operation op(String name, String description, Param... params) {
        return new Operation(name, description, List.of(params));
    }

    /** The everyday capabilities: set, click, read, select by content and by index. */
    public static List<CapabilityDescriptor> core() {
        return ALL.subList(0, 5);
    }

    /** Every capability this automation knows. */
    public static List<CapabilityDescriptor> all() {
        return ALL;
    }

    public static Optional<CapabilityDescriptor> forKey(String key) {
        return ALL.stream().filter(d -> d.key().equals(key)).findFirst();
    }
}
