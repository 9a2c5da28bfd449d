/*
 * Drives a Vaadin grid and its context menu in a mock Spring Boot web environment through adapters
 * from a CapabilityRegistry, then checks what the grid's and menu's listeners recorded. Before
 * each test, setUp builds a fresh two-row grid holding Ada and Bob, attaches it to the UI and adds
 * a context menu with one "Edit" item. The item-click, Edit and menu-opened listeners all append
 * to one shared log, so each assertion checks both which listeners ran and their order. The tests
 * then right-click rows and compare the log, the menu's opened state and whether it has a parent.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.flow.automation.CapabilityRegistry;
import com.vaadin.flow.automation.ItemClickable;
import com.vaadin.flow.automation.MouseButton;
import com.vaadin.flow.automation.PathActivatable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Browserless tests for a grid's context menu: an {@link ItemClickable} right click on a grid cell opens the grid's context menu
 * for that row as a client-side open, and activating an item inside it runs the menu's listeners.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class GridContextMenuDrivingTest {

    @Autowired
    BrowserlessUIContext ctx;

    private final CapabilityRegistry registry = new CapabilityRegistry();
    private final Person ada = new Person("Ada", "London");
    private final Person bob = new Person("Bob", "Paris");
    /**
     * Filled in listener firing order; containsExactly checks fail if an "item-click" entry or any
     * other extra entry appears.
     */
    private final List<String> log = new ArrayList<>();

    private UI ui;
    private Grid<Person> grid;
    private GridContextMenu<Person> menu;

    @BeforeEach
    void setUp() {
        ui = ctx.getUI();
        grid = new Grid<>();
        grid.addColumn(Person::name).setHeader("Name");
        grid.addColumn(Person::city).setHeader("City");
        grid.setItems(ada, bob);
        grid.addItemClickListener(event -> {
            log.add("item-click");
        });
        ui.add(grid);

        menu = grid.addContextMenu();
        menu.addItem("Edit", e -> {
            log.add("edit " + e.getItem().map(Person::name).orElse("-"));
        });
        // Events with isOpened false are skipped, so only openings reach the log.
        menu.addGridContextMenuOpenedListener(e -> {
            if (e.isOpened()) {
                log.add("opened " + e.getItem().map(Person::name).orElse("-")
                        + " column=" + e.getColumnId().isPresent()
                        + " fromClient=" + e.isFromClient());
            }
        });
    }

    @Test
    void right_click_opens_the_menu_on_that_row_and_an_item_acts_on_it() {
        var clickable = registry.of(grid).as(ItemClickable.class);
        // Row index 1 is Bob and "City" names a column, so the opened entry reads "opened Bob
        // column=true fromClient=true".
        clickable.rightClickItem(1, "City");

        assertThat(menu.isOpened()).isTrue();
        assertThat(menu.getParent()).isPresent();

        // Edit receives the row that opened the menu, which logs "edit Bob"; afterwards the menu
        // is expected to be closed and detached.
        registry.of(menu).as(PathActivatable.class).activateItem("Edit");
        assertThat(log).containsExactly(
                "opened Bob column=true fromClient=true",
                "edit Bob");
        assertThat(menu.isOpened()).isFalse();
        assertThat(menu.getParent()).isEmpty();
    }

    @Test
    void right_button_item_click_is_a_context_click_not_an_item_click() {
        var clickable = registry.of(grid).as(ItemClickable.class);
        // A right button press through clickItem at row 0 (Ada) must open the menu without logging
        // "item-click" and without selecting a row.
        clickable.clickItem(0, MouseButton.RIGHT, Set.of());

        assertThat(menu.isOpened()).isTrue();
        assertThat(log).containsExactly("opened Ada column=true fromClient=true");
        assertThat(grid.getSelectedItems()).isEmpty();
    }

    @Test
    void a_dynamic_content_handler_can_decline_to_open() {
        // The handler returns false only for Ada, so the right-click on row 0 is declined: the
        // menu stays closed and has no parent.
        menu.setDynamicContentHandler(person -> person != ada);

        registry.of(grid).as(ItemClickable.class).rightClickItem(0, "Name");

        assertThat(menu.isOpened()).isFalse();
        assertThat(menu.getParent()).isEmpty();
    }

    record Person(String name, String city) {}
}
