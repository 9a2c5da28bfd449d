/*
 * Tests that a Recorder attached to a UI captures driver interactions as Script steps, and that
 * those steps can be replayed. Each test navigates the browserless UI to the tasks view, starts a
 * Recorder on that UI, drives it through Driver.runIn, and then calls stop() to get a Recording
 * whose steps and fieldMeta are checked. Replay tests wrap the recorded steps in a Script and run
 * them with ScriptRunner in another user's window. Order matters: start, then drive, then stop,
 * because nothing done after stop is captured.
 */
package com.vaadin.draiv.script;

import com.vaadin.browserless.BrowserlessApplicationContext;
import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.fixtures.FixtureTask;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The MOCK web environment starts the Spring context without a real server, and the browserless
 * contexts are injected from it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class RecorderTest {

    /**
     * Used only to open new users and windows for replay, so a replay runs in a session separate
     * from the recorded one.
     */
    @Autowired
    BrowserlessApplicationContext app;

    /**
     * The session that is navigated, recorded and driven in every test.
     */
    @Autowired
    BrowserlessUIContext ui;

    @Test
    void records_initial_navigate_plus_set_and_click() {
        // Navigation happens before start(), yet the recording still begins with a Navigate to
        // "tasks", so start() records the current location as the first step.
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();
        Recorder recorder = new Recorder(vaadinUi);
        recorder.start();

        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Task description"), "Buy bread");
            d.click(By.caption("Create"));
            return null;
        });

        // Three steps are expected: the initial Navigate, then the Set, then the Click, in that
        // order.
        List<Step> steps = recorder.stop().steps();

        assertThat(steps).hasSize(3);
        assertThat(steps.get(0))
                .isInstanceOfSatisfying(Step.Navigate.class,
                        n -> assertThat(n.to()).isEqualTo("tasks"));
        assertThat(steps.get(1))
                .isInstanceOfSatisfying(Step.Set.class, s -> {
                    assertThat(s.label()).isEqualTo("Task description");
                    assertThat(s.value()).isEqualTo("Buy bread");
                });
        assertThat(steps.get(2))
                .isInstanceOfSatisfying(Step.Click.class,
                        c -> assertThat(c.label()).isEqualTo("Create"));
    }

    @Test
    void recorded_script_replays_to_the_same_outcome() {
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();
        Recorder recorder = new Recorder(vaadinUi);
        recorder.start();

        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Task description"), "Replay me");
            d.set(By.caption("Due date"), LocalDate.of(2026, 6, 1));
            d.click(By.caption("Create"));
            return null;
        });

        // The Script arguments are a name, an empty description, no inputs, and the recorded steps
        // used as they are.
        Script recorded = new Script(
                "recorded",
                "",
                List.of(),
                recorder.stop().steps());

        // This confirms that the recorded session created exactly one task before the replay is
        // compared against it.
        assertThat(ui.findGrid(FixtureTask.class).size()).isEqualTo(1);

        // The replay window is never navigated, so the replay reaches the tasks view only through
        // the recorded Navigate step.
        BrowserlessUIContext replay = app.newUser().newWindow();
        ScriptRunner.run(recorded, Map.of(), replay.getUI());

        assertThat(replay.findGrid(FixtureTask.class).getCellText(0, 0))
                .isEqualTo("Replay me");
    }

    @Test
    void stop_is_idempotent_and_does_not_capture_after() {
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();
        Recorder recorder = new Recorder(vaadinUi);
        recorder.start();
        // stop() is called with no interactions in between, and the size of that result is the
        // baseline for the second stop.
        List<Step> first = recorder.stop().steps();
        int sizeAfterFirstStop = first.size();

        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Task description"), "Should not record");
            return null;
        });

        // The second stop() returns the same count, so the Set made after the first stop was not
        // captured and calling stop twice does not fail.
        List<Step> second = recorder.stop().steps();
        assertThat(second).hasSize(sizeAfterFirstStop);
    }

    @Test
    void captures_field_meta_for_set_steps() {
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();
        Recorder recorder = new Recorder(vaadinUi);
        recorder.start();

        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Task description"), "Buy bread");
            return null;
        });

        Recording recording = recorder.stop();
        // The key is built from null plus the caption, the same shape the Set step uses, so it
        // matches the entry the recorder stored in fieldMeta.
        String key = Recording.keyOf(null, "Task description");

        // Two steps: the initial Navigate and the one Set.
        assertThat(recording.steps()).hasSize(2);
        assertThat(recording.fieldMeta()).containsKey(key);
        // The description field's value is recorded with the inferred type string.
        assertThat(recording.fieldMeta().get(key).inferredType())
                .isEqualTo(Input.InputType.string);
    }

    @Test
    void recorded_field_marked_as_input_replays_with_argument() {
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();
        Recorder recorder = new Recorder(vaadinUi);
        recorder.start();

        // Record with a literal that we want to expose as an argument.
        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Task description"), "Recorded default");
            d.click(By.caption("Create"));
            return null;
        });

        Recording recording = recorder.stop();

        // Apply the collapse pass before building.
        List<Step> steps = RecordingReview.collapseConsecutiveSets(recording.steps());
        // Sanity: at least one Set step survived.
        int setIndex = -1;
        // Find the first Set in the collapsed list, because InputSelection.stepIndex refers to
        // positions in the list that is passed to build.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i) instanceof Step.Set) {
                setIndex = i;
                break;
            }
        }
        assertThat(setIndex).isGreaterThanOrEqualTo(0);

        // Mark that step as an input named "desc".
        RecordingReview.InputSelection selection = new RecordingReview.InputSelection(
                setIndex,
                "desc",
                Input.InputType.string,
                "Recorded default");

        // build turns the Set at setIndex into a reference to the input "desc" and adds that input
        // with the recorded literal as its default. fieldMeta supplies the recorded type
        // information.
        Script script = RecordingReview.build(
                "param",
                "",
                steps,
                List.of(selection),
                recording.fieldMeta());

        // Replay with an override.
        BrowserlessUIContext replay = app.newUser().newWindow();
        // The override "Order pizza" replaces the default at replay time.
        ScriptRunner.run(script, Map.of("desc", "Order pizza"), replay.getUI());

        assertThat(replay.findGrid(FixtureTask.class).getCellText(0, 0))
                .isEqualTo("Order pizza");

        // Replay with the default (no override) still works.
        BrowserlessUIContext replayDefault = app.newUser().newWindow();
        // An empty argument map makes the runner fall back to the input's default, "Recorded
        // default".
        ScriptRunner.run(script, Map.of(), replayDefault.getUI());
        assertThat(replayDefault.findGrid(FixtureTask.class).getCellText(0, 0))
                .isEqualTo("Recorded default");
    }
}
