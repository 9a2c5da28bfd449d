/*
 * Integration tests for ScriptRunner.run and runAsync against the tasks and caps fixture views in
 * a mock Spring context. Two factory methods build scripts whose Set steps use ${name}
 * placeholders backed by declared Inputs. Tests run these with different argument maps and read
 * the resulting grid rows. Other cases cover a missing required input, Assist steps with and
 * without a handler, a Set on a read-only field, and the SET, CLICK and READ interactions that
 * runAsync logs under its run id.
 */
package com.vaadin.draiv.script;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.driver.DriverException;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.fixtures.FixtureTask;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.GridLocator;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class ScriptRunnerTest {

    @Autowired
    BrowserlessUIContext ui;

    /**
     * The description input defaults to "Buy milk", so the script runs with an empty argument map.
     * Navigate comes first, so the script does not depend on where the UI currently is.
     */
    private static Script addTask() {
        return new Script(
                "add-task",
                "Add a task with just a description.",
                List.of(new Input(
                        "description", Input.InputType.string, "Buy milk")),
                List.of(
                        new Step.Navigate("tasks"),
                        new Step.Set(
                                null, "Task description", "${description}"),
                        new Step.Click(null, "Create")));
    }

    /**
     * Neither input has a default, so callers must supply both description and due.
     */
    private static Script addTaskWithDate() {
        return new Script(
                "add-task-with-date",
                "Add a task with a description and a due date (yyyy-MM-dd).",
                List.of(
                        new Input("description", Input.InputType.string, null),
                        new Input("due", Input.InputType.date, null)),
                List.of(
                        new Step.Navigate("tasks"),
                        new Step.Set(
                                null, "Task description", "${description}"),
                        new Step.Set(null, "Due date", "${due}"),
                        new Step.Click(null, "Create")));
    }

    @Test
    void runs_seeded_add_task_with_default_input() {
        ui.navigate("tasks", Component.class);

        Script addTask = addTask();

        // With no arguments, the default "Buy milk" fills the placeholder.
        ScriptRunner.run(addTask, Map.of(), ui.getUI());

        GridLocator<FixtureTask> grid = ui.findGrid(FixtureTask.class);
        assertThat(grid.size()).isEqualTo(1);
        assertThat(grid.getCellText(0, 0)).isEqualTo("Buy milk");
    }

    @Test
    void overrides_input_value_at_run_time() {
        ui.navigate("tasks", Component.class);

        Script addTask = addTask();

        // A value in the map takes precedence over the input's default.
        ScriptRunner.run(addTask, Map.of("description", "Buy bread"), ui.getUI());

        GridLocator<FixtureTask> grid = ui.findGrid(FixtureTask.class);
        assertThat(grid.getCellText(0, 0)).isEqualTo("Buy bread");
    }

    @Test
    void typed_date_input_passes_localdate_through() {
        ui.navigate("tasks", Component.class);

        Script addWithDate = addTaskWithDate();

        // due is passed as a LocalDate object, not as text, and the grid's date column shows it
        // was applied.
        ScriptRunner.run(addWithDate, Map.of(
                        "description", "File taxes",
                        "due", LocalDate.of(2026, 4, 15)),
                ui.getUI());

        GridLocator<FixtureTask> grid = ui.findGrid(FixtureTask.class);
        assertThat(grid.getCellText(0, 0)).isEqualTo("File taxes");
        // Date column should be a formatted date, not "Never".
        assertThat(grid.getCellText(0, 1)).isNotEqualTo("Never");
    }

    @Test
    void missing_required_input_fails() {
        ui.navigate("tasks", Component.class);

        // The input has a null default and the map below supplies no value for it.
        Script noDefault = new Script(
                "noop", null,
                List.of(new Input(
                        "description", Input.InputType.string, null)),
                List.of(new Step.Set(
                        null, "Task description", "${description}")));

        // The run fails with a DriverException whose message names the missing required input.
        assertThatThrownBy(() -> ScriptRunner.run(
                noDefault, Map.of(), ui.getUI()))
                .isInstanceOf(DriverException.class)
                .hasMessageContaining("Missing required input");
    }

    @Test
    void assist_step_requires_configured_handler() {
        ui.navigate("tasks", Component.class);

        // The three-argument run overload installs no assist handler, so an Assist step cannot
        // proceed.
        Script script = new Script(
                "assist", null, List.of(),
                List.of(new Step.Assist("Find the create button")));

        // No handler set via three-arg overload → DriverException.
        assertThatThrownBy(() -> ScriptRunner.run(script, Map.of(), ui.getUI()))
                .isInstanceOf(DriverException.class)
                .hasMessageContaining("no AI assist handler");
    }

    @Test
    void assist_step_invokes_handler_and_continues() {
        ui.navigate("tasks", Component.class);

        Script script = new Script(
                "assist", null,
                List.of(new Input("name", Input.InputType.string, null)),
                List.of(
                        new Step.Assist("Inspect ${name}"),
                        new Step.Set(null, "Task description", "After assist"),
                        new Step.Click(null, "Create")));

        AtomicReference<String> goal = new AtomicReference<>();
        // The four-argument overload takes a handler that receives the goal, the argument values
        // and the driver. This handler only keeps the goal so it can be checked.
        ScriptRunner.run(script, Map.of("name", "task form"), ui.getUI(),
                (g, values, driver) -> goal.set(g));

        // Placeholder substituted into the goal before invocation.
        assertThat(goal.get()).isEqualTo("Inspect task form");
        // Steps after Assist still ran.
        var grid = ui.findGrid(FixtureTask.class);
        // The Set and Click after the Assist step ran, so the handler returning normally lets the
        // script continue.
        assertThat(grid.getCellText(0, 0)).isEqualTo("After assist");
    }

    @Test
    void set_on_a_read_only_field_still_throws_DriverException()
            {
        // The cast gives typed access to the view's name field so it can be made read-only.
        var view = (CapabilityFixtureView)
                ui.navigate("caps", CapabilityFixtureView.class);

        Script script = new Script(
                "ro-test", null,
                List.of(),
                List.of(new Step.Set(null, "Name", "x")));

        // Set the field read-only, then run the script's own Set step;
        // ScriptRunner must surface a DriverException.
        assertThatThrownBy(() -> Driver.runIn(ui.getUI(), d -> {
            // The field is made read-only inside the same runIn callback, and the run overload
            // that takes the Driver d is used. The script therefore runs in that callback against
            // the now read-only field.
            view.name.setReadOnly(true);
            ScriptRunner.run(script, Map.of(), d);
            return null;
        }))
                .isInstanceOf(DriverException.class);
    }

    @Test
    void runAsync_emits_set_click_read_interactions_to_InteractionLog()
            throws Exception {
        ui.navigate("caps", CapabilityFixtureView.class);

        // The Read arguments are the capture name "name-read", null, and the label "Name" of the
        // field to read.
        var script = new Script(
                "emit-test", null,
                List.of(),
                List.of(
                        new Step.Set(null, "Name", "hello"),
                        new Step.Click(null, "Go"),
                        new Step.Read("name-read", null, "Name")));

        // get() waits for the run and returns its id, which selects this run's entries in the log.
        String runId = ScriptRunner.runAsync(
                script, Map.of(), ui.getUI()).get();

        var log = InteractionLog.of(ui.getUI());
        var run = log.forRun(runId);
        // The run must have logged at least one interaction before the per-kind checks below.
        assertThat(run).isNotEmpty();

        var set = run.stream()
                .filter(i -> i.kind() == InteractionKind.SET)
                .findFirst()
                .orElseThrow(() -> new AssertionError("No SET interaction in log"));
        // A SET entry's target is the field label and its after value is the written value.
        assertThat(set.target()).isEqualTo("Name");
        assertThat(set.after()).isEqualTo("hello");

        var click = run.stream()
                .filter(i -> i.kind() == InteractionKind.CLICK)
                .findFirst()
                .orElseThrow(() -> new AssertionError("No CLICK interaction in log"));
        assertThat(click.target()).isEqualTo("Go");

        var read = run.stream()
                .filter(i -> i.kind() == InteractionKind.READ)
                .findFirst()
                .orElseThrow(() -> new AssertionError("No READ interaction in log"));
        // A READ entry's target is the capture name rather than the label. Its after value "hello"
        // comes from the Set earlier in the same run.
        assertThat(read.target()).isEqualTo("name-read");
        assertThat(read.after()).isEqualTo("hello");
    }

}
