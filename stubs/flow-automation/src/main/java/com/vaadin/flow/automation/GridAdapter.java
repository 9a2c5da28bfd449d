/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.contextmenu.ContextMenuBase;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridCells;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * A grid: rows read, selected (by content or index) and clicked as a user would, including the
 * right click that opens the grid's context menu; row selections are recordable.
 */
final class GridAdapter<T> implements Readable, Selectable, Indexable, ItemClickable, Recordable {

    private final Grid<T> grid;

    GridAdapter(Grid<T> grid) {
        this.grid = grid;
    }

    @Override
    public Object value() {
        return multiSelect() ? grid.getSelectedItems() : grid.getSelectedItems().stream().findFirst().orElse(null);
    }

    @Override
    public List<?> values() {
        return new ArrayList<>(grid.getSelectedItems());
    }

    @Override
    public List<String> options(String filter, int offset, int limit) {
        List<String> rows = GridCells.items(grid, 0, GridCells.SCAN_LIMIT).stream()
                .map(item -> String.join(" | ", GridCells.row(grid, item))).toList();
        return Items.page(rows, filter, offset, limit);
    }

    @Override
    public boolean multiSelect() {
        return grid.getSelectionMode() == Grid.SelectionMode.MULTI;
    }

    @Override
    public boolean compositeContent() {
        return true;
    }

    /** Selects the first row with a cell whose text is exactly {@code content}. */
    @Override
    public void selectByContent(String content) {
        select(find(item -> GridCells.row(grid, item).contains(content), content));
    }

    /** Selects the first row whose selector text (see {@link GridCells#selectorText}) contains {@code text}, any case. */
    @Override
    public void selectByContentMatching(String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        select(find(item -> GridCells.selectorText(grid, item).toLowerCase(Locale.ROOT).contains(needle), text));
    }

    @Override
    public void selectByIndex(int index) {
        select(row(index));
    }

    private T find(Predicate<T> test, String query) {
        return GridCells.items(grid, 0, GridCells.SCAN_LIMIT).stream().filter(test).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No row matches '" + query + "'"));
    }

    private T row(int index) {
        List<T> rows = index < 0 ? List.of() : GridCells.items(grid, index, 1);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("Row " + index + " is out of range: " + GridCells.size(grid) + " rows");
        }
        return rows.get(0);
    }

    private void select(T item) {
        if (!grid.getElement().isEnabled()) {
            throw new IllegalStateException("Grid is disabled");
        }
        if (grid.getSelectionMode() == Grid.SelectionMode.NONE) {
            throw new IllegalStateException("Grid rows are not selectable");
        }
        com.vaadin.flow.automation.indication.ChangeIndication.automatedWrite(grid,
                () -> grid.getSelectionModel().selectFromClient(item));
        // A selection from the client changes only the server's selection: the browser grid is told
        // the rows now selected, as the user's own click would have left them.
        ArrayNode keys = JacksonUtils.createArrayNode();
        grid.getSelectedItems().forEach(selected -> keys.add(grid.getDataCommunicator().getKeyMapper().key(selected)));
        grid.getElement().executeJs("this.selectedItems = $0.map(key => ({key, selected: true}))", keys);
    }

    @Override
    public void rightClickItem(int row, String column) {
        openContextMenu(row(row), column);
    }

    @Override
    public void clickItem(int row, MouseButton button, Set<KeyModifier> modifiers) {
        T item = row(row);
        if (button == MouseButton.RIGHT) {
            openContextMenu(item, null);
            return;
        }
        Set<KeyModifier> keys = modifiers == null ? Set.of() : modifiers;
        ComponentUtil.fireEvent(grid, new ItemClickEvent<>(grid, true, grid.getDataCommunicator().getKeyMapper().key(item),
                GridCells.columnId(grid.getColumns().get(0)), 0, 0, 0, 0, 1, button == MouseButton.MIDDLE ? 1 : 0,
                keys.contains(KeyModifier.CONTROL), keys.contains(KeyModifier.SHIFT), keys.contains(KeyModifier.ALT),
                keys.contains(KeyModifier.META)));
        if (button == MouseButton.LEFT && !grid.getSelectedItems().contains(item)
                && grid.getSelectionMode() != Grid.SelectionMode.NONE) {
            select(item);
        }
    }

    /**
     * Opens the grid's context menu on {@code item} as the browser does on a right click: the
     * before-open request (which the menu may decline), then, for a menu the server let open, the
     * row and column the browser notes on the grid and the menu's own opening.
     */
    private void openContextMenu(T item, String column) {
        Grid.Column<T> col = grid.getColumns().stream()
                .filter(c -> column == null || column.isBlank() || column.equals(c.getHeaderText()) || column.equals(c.getKey()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No column '" + column + "'"));
        String key = grid.getDataCommunicator().getKeyMapper().key(item);
        ObjectNode detail = JacksonUtils.createObjectNode();
        detail.put("key", key);
        detail.put("columnId", GridCells.columnId(col));
        ObjectNode data = JacksonUtils.createObjectNode();
        data.set("event.detail", detail);
        ClientActs.domEvent(grid, GridCells.CONTEXT_MENU_OPEN_EVENT, data);
        List<Component> opening = grid.getUI().stream()
                .flatMap(ui -> ui.getChildren())
                .filter(c -> c instanceof ContextMenuBase<?, ?, ?> m && m.getTarget() == grid && !m.isOpened())
                .toList();
        if (!opening.isEmpty()) {
            grid.getElement().setProperty(GridCells.CONTEXT_MENU_ITEM_KEY, key);
            grid.getElement().setProperty(GridCells.CONTEXT_MENU_COLUMN_ID, GridCells.columnId(col));
            opening.forEach(menu -> ClientActs.clientProperty(menu, "opened", true));
        }
    }

    @Override
    public void record(RecordingSession session) {
        session.track(grid.addSelectionListener(e -> {
            if (e.isFromClient()) {
                e.getFirstSelectedItem().ifPresent(item -> session.record(new RecordedCall(grid, "selectable",
                        "selectByContentMatching", List.of(GridCells.selectorText(grid, item)))));
            }
        }));
    }
}
