package com.vaadin.draiv.driver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.LoadedGridRows;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.component.snapshot.DescriptionContributor;
import com.vaadin.flow.data.provider.HasListDataView;
import com.vaadin.flow.data.provider.ListDataView;
import com.vaadin.flow.data.provider.Query;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Description contributor for {@link Grid} components and {@link HasListDataView} components.
 * For grids it adds:
 *
 * <ul>
 *   <li>{@code columns=[…]} — column header text (or key) quoted.
 *   <li>{@code rowCount=N} — the row count when known, otherwise {@code unknown}.
 * </ul>
 *
 * <p>In verbose mode the loaded rows page is added as well. For list-data-view components the
 * option count and a short preview of option labels are added.
 */
public final class GridDescriptionContributor implements DescriptionContributor {

    /**
     * How many options to include in a combo-box / select preview. Big enough for an agent to
     * recognise the entity, small enough that a describe call stays cheap.
     */
    private static final int PREVIEW_CAP = 5;

    @Override
    public boolean supports(Component component) {
        return component instanceof Grid<?> || component instanceof HasListDataView<?, ?>;
    }

    @Override
    public boolean opaque(Component component) {
        // A Grid is opaque only once it actually has rows; an empty grid stays transparent so its
        // children (such as an empty-state slot) can be enumerated.
        if (component instanceof Grid<?> grid) {
            // An unknown row count counts as no rows, so such a grid stays transparent.
            return hasRows(grid);
        }
        if (component instanceof HasListDataView<?, ?> ldv) {
            return hasOptions(ldv);
        }
        return false;
    }

    /**
     * A {@code HasListDataView} is opaque once it exposes any options: the option vocabulary belongs
     * to the component as a whole rather than to enumerable children. An empty list, or one whose
     * size can't be read, stays transparent.
     */
    private static boolean hasOptions(HasListDataView<?, ?> ldv) {
        try {
            return ldv.getListDataView().getItemCount() > 0;
        } catch (RuntimeException ignore) {
            // No ListDataView, or the DataProvider can't report a safe synchronous size.
            return false;
        }
    }

    /**
     * Hides a direct child of a {@link Grid} in the {@code empty-state} slot while the grid has rows.
     */
    @Override
    public boolean hides(Component component) {
        // Only a direct child of a Grid is considered. A nested empty-state slot is never hidden
        // here.
        return component.getParent().orElse(null) instanceof Grid<?> grid
                && "empty-state".equals(component.getElement().getAttribute("slot"))
                && hasRows(grid);
    }

    private static boolean hasRows(Grid<?> grid) {
        Integer count = gridRowCount(grid);
        // A null count (unknown) is treated as no rows.
        return count != null && count > 0;
    }

    @Override
    public void contribute(Component component, Consumer<String> sink) {
        if (component instanceof Grid<?> grid) {
            contributeGrid(grid, sink);
        } else if (component instanceof HasListDataView<?, ?> ldv) {
            // Surfaces combo-box / select-shaped components' options so the agent can match by name.
            contributeOptions(component, ldv, sink);
        }
    }

    @Override
    public void contribute(
            Component component, Consumer<String> sink, DescribeOptions options) {
        // The base fragments are always emitted first. Verbose mode only appends.
        contribute(component, sink);
        // Verbose adds the loaded rows page for grids; other components get nothing extra.
        if (options.verbose() && component instanceof Grid<?> grid) {
            sink.accept(rowsFragment(grid));
        }
    }

    /**
     * The loaded rows page as a single fragment — {@code rows[a..b of N]:} then one indexed row of
     * quoted cells per line. When the rows can't be inspected, the reason is reported instead.
     */
    private static String rowsFragment(Grid<?> grid) {
        LoadedGridRows.Result r = LoadedGridRows.of(grid);
        if (!r.available()) {
            // The reason is reported in place of rows, so the caller can tell "unavailable" from
            // "empty".
            return "rows=(unavailable: " + r.reason() + ")";
        }
        if (r.rows().isEmpty()) {
            // An empty page renders as an empty range, for example rows[40..40 of 40].
            return "rows[" + r.start() + ".." + r.start() + " of " + r.total() + "]";
        }
        // The end index is exclusive. For example, start 10 with 3 rows renders rows[10..13 of N],
        // and the rows are numbered 10, 11 and 12.
        StringBuilder sb = new StringBuilder("rows[")
                .append(r.start())
                .append("..")
                .append(r.start() + r.rows().size())
                .append(" of ")
                .append(r.total())
                .append("]:");
        int idx = r.start();
        for (List<String> row : r.rows()) {
            String cells =
                    row.stream().map(DescribeText::quoteValue).collect(Collectors.joining(", "));
            sb.append("\n  ").append(idx++).append(": [").append(cells).append(']');
        }
        return sb.toString();
    }

    private void contributeGrid(Grid<?> grid, Consumer<String> sink) {
        // Columns: prefer header text; fall back to column key, then the column's class simple name
        // so the line is never a row of blank quotes.
        List<String> headers =
                grid.getColumns().stream()
                        .map(
                                col -> {
                                    String h = col.getHeaderText();
                                    // A blank header is skipped. A non-null key is then used
                                    // as-is, even if it is blank.
                                    if (h != null && !h.isBlank()) return h;
                                    String key = col.getKey();
                                    return key != null
                                            ? key
                                            : col.getClass().getSimpleName();
                                })
                        .toList();
        // A grid with no columns emits no columns fragment, but rowCount is still emitted.
        if (!headers.isEmpty()) {
            String rendered =
                    headers.stream()
                            .map(DescribeText::quoteValue)
                            .collect(Collectors.joining(", "));
            sink.accept("columns=[" + rendered + "]");
        }

        Integer count = gridRowCount(grid);
        sink.accept("rowCount=" + (count == null ? "unknown" : count));
    }

    /**
     * Best-effort row count. Order: {@link Grid#getDataCommunicator()} item count when positive, then
     * the data provider's {@code size(Query)}, else null. {@code null} is rendered as
     * {@code rowCount=unknown}.
     */
    private static Integer gridRowCount(Grid<?> grid) {
        try {
            // Zero from the communicator is not trusted, because it may simply not have loaded
            // yet. The code falls through to the provider's count.
            int known = grid.getDataCommunicator().getItemCount();
            if (known > 0) return known;
        } catch (RuntimeException ignore) {
            // Data communicator may not be ready; fall through to the DataProvider query.
        }
        try {
            // Unfiltered default query. Any exception yields null, which is rendered as unknown.
            return grid.getDataProvider().size(new Query<>());
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    private void contributeOptions(
            Component component, HasListDataView<?, ?> ldv, Consumer<String> sink) {
        try {
            ListDataView<?, ?> view = ldv.getListDataView();
            int total = view.getItemCount();
            // An empty list emits only the count, with no preview.
            if (total == 0) {
                sink.accept("optionCount=0");
                return;
            }
            // Resolve the item-label generator for this specific component. The interface does
            // not expose it, so it is looked up reflectively by method name; falls back to
            // String::valueOf when absent.
            ItemLabelGenerator<Object> labeller = ItemLabels.generatorFor(component);
            // At most PREVIEW_CAP labels. For example, 12 options give five labels followed by ",
            // ...".
            String preview = view.getItems()
                    .limit(PREVIEW_CAP)
                    .map(o -> DescribeText.quoteValue(labeller.apply(o)))
                    .collect(Collectors.joining(", "));
            // Emitted only after the preview is built, so a labelling failure drops both fragments
            // instead of leaving a count with no preview.
            sink.accept("optionCount=" + total);
            sink.accept(
                    "preview=[" + preview + (total > PREVIEW_CAP ? ", ..." : "") + "]");
        } catch (RuntimeException ignore) {
            // Bail out silently — partial info beats a describe failure.
        }
    }

}
