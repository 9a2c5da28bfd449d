/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.GridCells;
import com.vaadin.flow.component.query.Captions;
import com.vaadin.flow.data.provider.HasDataView;
import com.vaadin.flow.data.provider.HasListDataView;

import java.util.List;
import java.util.Locale;

/** The options of an option component (select, combo box, list box, radio and checkbox groups) and their labels. */
final class Items {

    private Items() {
    }

    static boolean hasItems(Component c) {
        return c instanceof HasListDataView<?, ?> || c instanceof HasDataView<?, ?, ?>;
    }

    @SuppressWarnings("unchecked")
    static List<Object> of(Component c) {
        try {
            if (c instanceof HasListDataView<?, ?> list) {
                return (List<Object>) list.getListDataView().getItems().toList();
            }
        } catch (RuntimeException lazy) {
            // Not an in-memory list; read through the generic data view below.
        }
        if (c instanceof HasDataView<?, ?, ?> data) {
            return (List<Object>) data.getGenericDataView().getItems().limit(GridCells.SCAN_LIMIT).toList();
        }
        return List.of();
    }

    static String label(Component c, Object item) {
        return Captions.itemLabel(c, item);
    }

    static List<String> labels(Component c) {
        return of(c).stream().map(item -> label(c, item)).toList();
    }

    /** The option whose label is exactly {@code label}. */
    static Object byLabel(Component c, String label) {
        return of(c).stream().filter(item -> label.equals(label(c, item))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No option '" + label + "' in "
                        + Captions.typeName(c) + "; options: " + labels(c)));
    }

    /** The first option whose label contains {@code text}, ignoring case. */
    static Object matching(Component c, String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        return of(c).stream().filter(item -> label(c, item).toLowerCase(Locale.ROOT).contains(needle)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No option matches '" + text + "' in "
                        + Captions.typeName(c)));
    }

    static Object atIndex(Component c, int index) {
        List<Object> items = of(c);
        if (index < 0 || index >= items.size()) {
            throw new IllegalArgumentException("Index " + index + " is out of range: " + items.size() + " options");
        }
        return items.get(index);
    }

    /** Labels containing {@code filter} (any case), {@code [offset, offset+limit)}; a limit of 0 or less means all. */
    static List<String> page(List<String> labels, String filter, int offset, int limit) {
        String needle = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        return labels.stream().filter(l -> l.toLowerCase(Locale.ROOT).contains(needle))
                .skip(Math.max(0, offset)).limit(limit <= 0 ? Long.MAX_VALUE : limit).toList();
    }
}
