/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.grid),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.grid;

import com.vaadin.flow.data.provider.DataCommunicator;
import com.vaadin.flow.internal.Range;

import java.lang.reflect.Field;
import java.util.List;

/** The rows in a grid's current viewport, as cell texts. */
public final class LoadedGridRows {

    private LoadedGridRows() {
    }

    /**
     * @param available false when the rows could not be read; {@code reason} then says why
     * @param rows      cell texts of rows {@code [start, start + rows.size())}, columns in order
     * @param total     the row count
     */
    public record Result(boolean available, String reason, List<List<String>> rows, int start, int total) {
    }

    public static <T> Result of(Grid<T> grid) {
        try {
            Field field = DataCommunicator.class.getDeclaredField("viewportRange");
            field.setAccessible(true);
            Range viewport = (Range) field.get(grid.getDataCommunicator());
            int total = GridCells.size(grid);
            int start = viewport == null ? 0 : Math.min(viewport.getStart(), total);
            int end = viewport == null ? 0 : Math.min(viewport.getEnd(), total);
            List<List<String>> rows = GridCells.items(grid, start, end - start).stream()
                    .map(item -> GridCells.row(grid, item)).toList();
            return new Result(true, null, rows, start, total);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new Result(false, String.valueOf(e.getMessage()), List.of(), 0, 0);
        }
    }
}
