package com.vaadin.draiv.driver;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.ComponentQuery;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.HasListDataView;
import com.vaadin.flow.data.provider.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Driver-side helpers that project a {@link Component} (found via its {@code ref}) into a
 * JSON-friendly Map shape, so callers can serialise the response uniformly.
 */
public final class Lookup {

    /** Jackson mapper: ISO dates, null properties omitted. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static final int DEFAULT_LIMIT = 20;
    public static final int MAX_LIMIT = 100;

    private Lookup() {}

    /**
     * Resolve {@code ref} to a live {@link Component} in {@code ui}, treating a component tagged
     * {@code data-draiv-control="true"} as absent.
     */
    private static Optional<Component> resolveRef(UI ui, String ref) {
        // The marker is checked only on the component itself, not on its ancestors. When several
        // components match, the first one is returned.
        return new ComponentQuery<>(Component.class)
                .from(ui)
                .and(By.ref(ref))
                .withCondition(c -> !"true".equals(c.getElement().getAttribute("data-draiv-control")))
                .all()
                .stream()
                .findFirst();
    }

    /**
     * Project the option vocabulary of a {@link HasListDataView} component. {@code totalCount} is
     * the unfiltered size of the underlying data view; {@code matchedCount} is the number of items
     * whose derived label contains {@code filter} (case-insensitive); {@code items} is the
     * {@code [offset, offset + limit)}-page of those matches. Throws {@link DriverException} if
     * {@code ref} does not resolve or the component is not an option-carrier.
     */
    public static Map<String, Object> listOptions(UI ui, String ref, String filter, int offset, int limit) {
        Component c = resolveRef(ui, ref)
                .orElseThrow(() -> new DriverException("Unknown ref: " + ref));
        if (!(c instanceof HasListDataView<?, ?> ldv)) {
            throw new DriverException(
                    "Component at " + ref + " is " + c.getClass().getSimpleName()
                            + ", which has no list options. Use grid_rows for Grids or describe_ui to inspect.");
        }
        // A negative offset is treated as 0.
        int off = Math.max(0, offset);
        int lim = clampLimit(limit);
        // A blank filter counts as no filter. Matching lowercases both sides using the default
        // locale.
        String needle = filter == null ? null : (filter.isBlank() ? null : filter.toLowerCase());
        ItemLabelGenerator<Object> labeller = ItemLabels.generatorFor(c);
        // All items are materialised in memory. Both counts below are taken from this full list.
        List<?> all = ldv.getListDataView().getItems().toList();
        List<?> matched = needle == null
                ? all
                : all.stream()
                        .filter(o -> o != null
                                && labeller.apply(o).toLowerCase().contains(needle))
                        .toList();
        List<?> page = matched.stream().skip(off).limit(lim).toList();

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ref", ref);
        body.put("componentType", c.getClass().getSimpleName());
        // totalCount is always the unfiltered size. matchedCount is present only when a filter
        // applied.
        body.put("totalCount", all.size());
        if (needle != null) {
            body.put("matchedCount", matched.size());
        }
        body.put("offset", off);
        body.put("limit", lim);
        List<String> items = new ArrayList<>(page.size());
        for (Object o : page) {
            // Items are returned as labels, not as the underlying objects.
            items.add(labeller.apply(o));
        }
        body.put("items", items);
        return body;
    }

    /**
     * Project the rows of a {@link Grid}. {@code columns} lists each column's header text, falling
     * back to its key and then its class simple name, in defined order; {@code rows} is a page of row
     * objects projected via Jackson: Maps for beans and records, the value itself for scalar items.
     * {@code totalCount} uses the data provider's {@code size(Query)} when it can be computed.
     *
     * <p>{@code filter}, when non-blank, is matched as a case-insensitive substring against the
     * projected row's JSON form — best effort, not Grid's in-memory filter. {@code offset}/{@code
     * limit} page through the matched rows.
     */
    public static Map<String, Object> gridRows(UI ui, String ref, String filter, int offset, int limit) {
        Component c = resolveRef(ui, ref)
                .orElseThrow(() -> new DriverException("Unknown ref: " + ref));
        if (!(c instanceof Grid<?> grid)) {
            throw new DriverException(
                    "Component at " + ref + " is " + c.getClass().getSimpleName()
                            + ", not a Grid. Use list_options for Select/ComboBox/etc.");
        }
        int off = Math.max(0, offset);
        int lim = clampLimit(limit);
        String needle = filter == null ? null : (filter.isBlank() ? null : filter.toLowerCase());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ref", ref);
        // Header text first; key, then class name, when the header is blank.
        List<String> cols = new ArrayList<>();
        for (Grid.Column<?> col : grid.getColumns()) {
            String h = col.getHeaderText();
            if (h == null || h.isBlank()) {
                String key = col.getKey();
                h = key != null ? key : col.getClass().getSimpleName();
            }
            cols.add(h);
        }
        body.put("columns", cols);

        // totalCount comes from the provider, not the loaded page.
        Integer totalCount = gridSize(grid);
        if (totalCount != null) {
            body.put("totalCount", totalCount);
        }
        body.put("offset", off);
        body.put("limit", lim);

        List<Object> rows = new ArrayList<>();
        int matchedSeen = 0;
        int emitted = 0;
        int scanned = 0;
        // Items are fetched from the provider in one query, bounded by scanLimit; with a filter the
        // scan window is widened (capped at 500) so enough matches can be found for the page.
        int scanLimit = needle == null ? off + lim : Math.min(500, (off + lim) * 4);
        for (Object item : fetchItems(grid, 0, scanLimit)) {
            scanned++;
            Object projected = MAPPER.convertValue(item, Object.class);
            if (needle != null) {
                String asJson;
                try {
                    // The filter runs over the whole JSON text, so it also matches property names,
                    // not only values.
                    asJson = MAPPER.writeValueAsString(projected);
                } catch (Exception ignore) {
                    asJson = String.valueOf(projected);
                }
                if (!asJson.toLowerCase().contains(needle)) {
                    continue;
                }
            }
            // Matches are counted from the first scanned item. Rows are kept only from the
            // offset-th match onward, until the page is full.
            if (matchedSeen >= off && emitted < lim) {
                rows.add(projected);
                emitted++;
            }
            matchedSeen++;
            // Without a filter the scan stops once the page is full. With a filter it continues to
            // the end of the window, so matchedCount covers everything scanned.
            if (emitted >= lim && needle == null) {
                break;
            }
        }
        body.put("rows", rows);
        if (needle != null) {
            body.put("matchedCount", matchedSeen);
        }
        // Reports how many items were inspected. With a filter, matchedCount is only as complete
        // as this scan.
        body.put("scanned", scanned);
        return body;
    }

    private static Integer gridSize(Grid<?> grid) {
        try {
            return grid.getDataProvider().size(new Query<>());
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<?> fetchItems(Grid<?> grid, int offset, int limit) {
        try {
            return ((DataProvider) grid.getDataProvider())
                    .fetch(new Query(offset, limit, List.of(), null, null))
                    .toList();
        } catch (RuntimeException ignore) {
            // A fetch failure yields an empty list, so the response reports no rows and scanned 0.
            return List.of();
        }
    }

    public static int clampLimit(int limit) {
        // For example, 0 or -5 becomes 20, 250 becomes 100, and 50 stays 50.
        if (limit <= 0) return DEFAULT_LIMIT;
        return Math.min(limit, MAX_LIMIT);
    }

    /** Resolve a ref to a live component; empty if the ref is unknown. */
    public static Optional<Component> resolve(UI ui, String ref) {
        return resolveRef(ui, ref);
    }
}
