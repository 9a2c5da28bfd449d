/*
 * Each test builds a one-step Script whose Apply step names a label, a capability and an
 * operation, with a list of arguments and an optional capture name. The test runs it with
 * ScriptRunner.runAsync and waits on the returned future. It then checks either the fixture view's
 * field or the InteractionLog entries recorded under the run id that the future yields. Because
 * the run is asynchronous, a failure reaches the test as an ExecutionException wrapping the
 * DriverException.
 */
package com.vaadin.draiv.script;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.driver.DriverException;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * End-to-end test for {@link Step.Apply}. Runs a {@link Script}
 * with an 'apply' step against {@link CapabilityFixtureView} and
 * verifies that:
 *
 * <ul>
 *   <li>A {@code settable} apply step writes its string argument into the
 *       labeled field.</li>
 *   <li>A typed {@code ${when}} arg is bound as a LocalDate.</li>
 *   <li>Capture-name writes a {@link InteractionKind#READ} entry when the
 *       capability is {@code readable}.</li>
 *   <li>An unknown capability fails the run.</li>
 * </ul>
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class ScriptRunnerApplyTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void apply_step_sets_a_labeled_field() throws Exception {
        // navigate returns the view instance, so the test can read the fixture's fields directly
        // afterwards.
        var v = ui
                .navigate("caps", CapabilityFixtureView.class);

        // The Apply arguments are, in order: null, the label "Name", the capability "settable",
        // the operation "set", the argument list, and a null capture name.
        Script script = new Script(
                "apply-set",
                null,
                List.of(),
                List.of(
                        new Step.Apply(
                                null, "Name", "settable", "set",
                                List.of("typed-via-apply"),
                                null)));

        // get() blocks until the run completes, so the value check below sees the final state of
        // the field.
        ScriptRunner.runAsync(script, Map.of(), ui.getUI()).get();

        assertThat(v.name.getValue()).isEqualTo("typed-via-apply");
    }

    @Test
    void apply_capture_name_populates_reads_via_READ_interaction()
            throws Exception {
        var v = ui
                .navigate("caps", CapabilityFixtureView.class);
        // The value is placed on the component before the run, so the readable capability has
        // something to report.
        v.name.setValue("hello");

        Script script = new Script(
                "apply-read",
                null,
                List.of(),
                List.of(
                        new Step.Apply(
                                null, "Name", "readable", "value",
                                List.of(), "greeting")));

        // The future's result is the run id, which filters the shared InteractionLog down to this
        // run's entries.
        String runId = ScriptRunner.runAsync(script, Map.of(), ui.getUI())
                .get();

        var read = InteractionLog.of(ui.getUI())
                .forRun(runId).stream()
                .filter(i -> i.kind() == InteractionKind.READ)
                .findFirst()
                .orElseThrow();
        // The READ entry's target is the capture name "greeting", not the field label. Its after
        // value is the value that was read.
        assertThat(read.target()).isEqualTo("greeting");
        assertThat(read.after()).isEqualTo("hello");
    }

    @Test
    void apply_passes_a_bare_placeholder_as_its_typed_value() throws Exception {
        var v = ui
                .navigate("caps", CapabilityFixtureView.class);

        LocalDate when = LocalDate.of(2026, 7, 9);

        // The date input has no default, and the Apply argument is exactly "${when}" with nothing
        // around it. The test checks that it arrives at the date field as the LocalDate passed in,
        // not as text.
        Script script = new Script(
                "apply-typed",
                null,
                List.of(new Input("when", Input.InputType.date, null)),
                List.of(
                        new Step.Apply(
                                null, "Date", "settable", "set",
                                List.of("${when}"),
                                null)));

        ScriptRunner.runAsync(
                script, Map.of("when", when), ui.getUI()).get();

        // The cast is needed because the fixture's date field value is not statically a LocalDate.
        assertThat((LocalDate) v.date.getValue()).isEqualTo(when);
    }

    @Test
    void apply_with_unknown_capability_fails_the_run() {
        ui.navigate("caps", CapabilityFixtureView.class);

        Script script = new Script(
                "apply-bad",
                null,
                List.of(),
                List.of(
                        new Step.Apply(
                                null, "Name", "bogus", "nope",
                                List.of(), null)));

        // The unknown capability fails inside the asynchronous run, so get() throws
        // ExecutionException with a DriverException as its cause.
        assertThatThrownBy(() ->
                ScriptRunner.runAsync(script, Map.of(), ui.getUI()).get())
                .isInstanceOf(ExecutionException.class)
                .hasCauseInstanceOf(DriverException.class);
    }
}
