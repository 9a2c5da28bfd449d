/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.grid),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.grid;

import com.vaadin.flow.data.provider.DataCommunicator;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.LitRenderer;
import com.vaadin.flow.data.renderer.Renderer;
import com.vaadin.flow.function.ValueProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** The text a grid shows: cell texts per column, and rows in the grid's own order. */
public final class GridCells {

    /** The DOM event a grid's context menu opens on, with {@code event.detail} {key, columnId}. */
    public static final String CONTEXT_MENU_OPEN_EVENT = "vaadin-context-menu-before-open";

    /** The grid properties the browser sets to the row and column a context menu opened on. */
    public static final String CONTEXT_MENU_ITEM_KEY = "_contextMenuTargetItemKey";
    public static final String CONTEXT_MENU_COLUMN_ID = "_contextMenuTargetColumnId";

    /** At most this many rows are scanned when matching row content. */
    public static final int SCAN_LIMIT = 5000;

    private GridCells() {
    }

    /** The text of {@code item}'s cell in {@code column}, as its renderer shows it ("" when unknown). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> String text(Grid.Column<T> column, T item) {
        Renderer<T> renderer = column.getRenderer();
        try {
            if (renderer instanceof ColumnPathRenderer<T> path) {
                Field provider = ColumnPathRenderer.class.getDeclaredField("provider");
                provider.setAccessible(true);
                return stringOf(((ValueProvider) provider.get(path)).apply(item));
            }
            if (renderer instanceof ComponentRenderer<?, T> components) {
                return components.createComponent(item).getElement().getTextRecursively().strip();
            }
            if (renderer instanceof LitRenderer<T> lit) {
                return lit.getValueProviders().values().stream()
                        .map(p -> stringOf(p.apply(item))).collect(Collectors.joining(" ")).strip();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
        return "";
    }

    /** The id the browser uses for {@code column}. */
    public static String columnId(Grid.Column<?> column) {
        return column.getInternalId();
    }

    /** The cell texts of {@code item}, in column order. */
    public static <T> List<String> row(Grid<T> grid, T item) {
        List<String> cells = new ArrayList<>();
        for (Grid.Column<T> column : grid.getColumns()) {
            cells.add(text(column, item));
        }
        return cells;
    }

    /**
     * The text a row is matched and recorded by: the cells of the columns the grid's
     * {@code draiv-row-selector-columns} attribute names (comma-separated headers or keys), or
     * of every column, joined by a space.
     */
    public static <T> String selectorText(Grid<T> grid, T item) {
        String named = grid.getElement().getAttribute("draiv-row-selector-columns");
        List<String> wanted = named == null ? List.of()
                : List.of(named.split(",")).stream().map(String::strip).filter(s -> !s.isEmpty()).toList();
        return grid.getColumns().stream()
                .filter(col -> wanted.isEmpty() || wanted.contains(col.getHeaderText()) || wanted.contains(col.getKey()))
                .map(col -> text(col, item))
                .collect(Collectors.joining(" "));
    }

    /** Rows {@code [offset, offset+limit)} in the grid's current sort and filter order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> items(Grid<T> grid, int offset, int limit) {
        DataCommunicator<T> communicator = grid.getDataCommunicator();
        return (List<T>) ((com.vaadin.flow.data.provider.DataProvider) communicator.getDataProvider())
                .fetch(communicator.buildQuery(offset, limit)).toList();
    }

    /** The row count the data provider reports for the grid's current filter. */
    public static int size(Grid<?> grid) {
        return grid.getDataCommunicator().getDataProviderSize();
    }

    private static String stringOf(Object value) {
        return Objects.toString(value, "");
    }
}
