package com.vaadin.draiv.driver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.FixtureTask;
import com.vaadin.draiv.interaction.Actor;
import com.vaadin.draiv.interaction.Interaction;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.GridLocator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * End-to-end smoke: the {@link DemoScript} flow runs headlessly through the
 * {@link Driver} and creates a task visible in the Grid.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class DemoScriptTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void demo_script_creates_a_task() {
        // Open the task view before running the script.
        ui.navigate("tasks", Component.class);

        // The returned description is checked below for the components the script worked with.
        String description = DemoScript.run(ui.getUI());

        GridLocator<FixtureTask> grid = ui.findGrid(FixtureTask.class);
        // One row: the script adds a single task, and its first column holds the text it typed.
        assertThat(grid.size()).isEqualTo(1);
        assertThat(grid.getCellText(0, 0)).isEqualTo("Buy milk");

        assertThat(description).contains("TextField");
        assertThat(description).contains("Task description");
        assertThat(description).contains("Grid");
        // Each navigation is logged in the view it left: "tasks" to the root, then back.
        assertThat(InteractionLog.of(ui.getUI()).snapshot())
                .filteredOn(i -> i.kind() == InteractionKind.NAVIGATE && i.actor().equals(Actor.system()))
                .extracting(Interaction::view, Interaction::target)
                .containsExactly(tuple("tasks", "/"), tuple("", "tasks"));
    }

    @Test
    void describe_returns_compact_tree_for_current_view() {
        ui.navigate("tasks", Component.class);
        // Driver::describe serves as the function run inside runIn, taking the driver and
        // returning the tree text.
        String dump = Driver.runIn(ui.getUI(), Driver::describe);
        assertThat(dump).contains("TaskFormView");
        assertThat(dump).contains("Button");
    }

    /**
     * {@code runIn} works when the session lock is held but {@code UI.current} has been
     * cleared.
     */
    @Test
    void runIn_can_execute_when_session_lock_is_held_but_current_ui_is_unset() {
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();

        // Precondition: the browserless context holds the session lock. Without it this test would
        // not cover the lock-held case.
        assertThat(vaadinUi.getSession().hasLock()).isTrue();

        // Clear the current UI for the call and restore it afterwards.
        UI.setCurrent(null);
        try {
            String description = Driver.runIn(vaadinUi, Driver::describe);
            assertThat(description).contains("TaskFormView");
        } finally {
            // Restored in finally so a failed assertion does not leave UI.current null for later
            // code on this thread.
            UI.setCurrent(vaadinUi);
        }
    }
}
