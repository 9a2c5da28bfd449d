/*
 * Runs MacroJobRunner against scripts held in memory, using a headless UI factory built on the
 * test's VaadinService and an identity scope that just calls the action. Each test submits a job,
 * waits on its future and checks the RunRecord: its status, failure detail, trail of interactions
 * and the shared RunHistory. One test installs a route guard on every new UI to show that a
 * rerouted navigation fails the run. The last test fills the history past its limit.
 */
package com.vaadin.draiv.headless;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.script.InMemoryScriptSource;
import com.vaadin.draiv.script.Script;
import com.vaadin.draiv.script.ScriptSource;
import com.vaadin.draiv.script.Step;
import com.vaadin.draiv.session.DemoPrincipal;
import com.vaadin.draiv.session.UiRegistry;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.shared.Registration;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/** A macro runs a stored script in a headless UI of its own, and that UI is gone afterwards. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK, properties = "draiv.session.demo-identity=true")
class MacroJobRunnerTest {

    @Autowired
    BrowserlessUIContext ui;

    @Autowired
    UiRegistry registry;

    /**
     * A fresh history for each test method, since JUnit makes a new instance for each one, so
     * containsExactly sees only that test's runs.
     */
    private final RunHistory history = new RunHistory();

    private MacroJobRunner runner(Script... scripts) {
        return runner(InMemoryScriptSource.of(scripts));
    }

    private MacroJobRunner runner(ScriptSource scripts) {
        HeadlessVaadinServiceHolder holder = new HeadlessVaadinServiceHolder();
        // The holder takes the current service from the browserless test context, so headless UIs
        // run in the same application.
        holder.serviceInit(new ServiceInitEvent(VaadinService.getCurrent()));
        return new MacroJobRunner(new HeadlessUiFactory(holder), new IdentityScope() {
            // Runs the action as it stands and binds no principal.
            @Override
            public <T> T runAs(RunAsPrincipal principal, Supplier<T> action) {
                return action.get();
            }
        }, history, scripts);
    }

    /**
     * The steps reach the task form by route, fill in its description and click Create; the route
     * is a parameter so one test can point it at a guarded path.
     */
    private static Script addTaskVia(String route) {
        return new Script("add-task", null, List.of(), List.of(new Step.Navigate(route),
                new Step.Set(null, "Task description", "Headless"), new Step.Click(null, "Create")));
    }

    private static RunRecord run(MacroJobRunner runner, String script) throws Exception {
        // The job has no inputs and a MANUAL trigger; get() blocks until the run has finished,
        // whether it succeeded or not, so the record is final.
        return runner.submit(new MacroJob(script, Map.of(), RunAsPrincipal.namedUser(DemoPrincipal.ID)),
                RunRecord.Trigger.MANUAL).get();
    }

    @Test
    void runs_a_stored_script_headless_and_leaves_the_users_tab_the_one_driven() throws Exception {
        ui.navigate("tasks", Component.class);

        RunRecord record = run(runner(addTaskVia("tasks")), "add-task");

        assertThat(record.status()).isEqualTo(RunRecord.Status.SUCCESS);
        assertThat(record.trail()).anyMatch(i -> i.kind() == InteractionKind.SET && "Headless".equals(i.after()));
        // The user's browserless UI is still the latest one registered for the demo principal, so
        // the headless run did not replace it as the UI that gets driven.
        assertThat(registry.latest(DemoPrincipal.ID)).map(UiRegistry.RegisteredUi::ui).contains(ui.getUI());
    }

    @Test
    void an_unknown_script_or_a_guard_denial_fails_the_run_and_history_keeps_newest_first() throws Exception {
        ui.navigate("tasks", Component.class);
        MacroJobRunner runner = runner(addTaskVia("caps"));
        // A route guard as access control installs it: on every UI, rerouting away from "caps".
        Registration guard = VaadinService.getCurrent().addUIInitListener(init -> init.getUI()
                .addBeforeEnterListener(event -> {
                    if ("caps".equals(event.getLocation().getPath())) {
                        event.rerouteTo("tasks");
                    }
                }));
        RunRecord denied;
        try {
            // The script goes on after the reroute and completes; the denial still fails the run.
            denied = run(runner, "add-task");
        } finally {
            // Removed in finally because the listener sits on the shared service and would
            // otherwise reroute UIs in later tests.
            guard.remove();
        }
        // Runs after the guard is gone, so it fails only because the source has no such script.
        RunRecord unknown = run(runner, "no-such-script");

        assertThat(denied.status()).isEqualTo(RunRecord.Status.FAILED);
        assertThat(denied.failureDetail()).isEqualTo("navigation to 'caps' was rejected by route access control");
        // The trail still holds the SET done after the reroute, which shows the steps kept
        // running.
        assertThat(denied.trail()).anyMatch(i -> i.kind() == InteractionKind.SET);
        assertThat(unknown.status()).isEqualTo(RunRecord.Status.FAILED);
        assertThat(unknown.failureDetail()).isEqualTo("Script 'no-such-script' not found");
        // Newest first: unknown was submitted after denied.
        assertThat(history.recent()).containsExactly(unknown, denied);
    }

    @Test
    void an_error_thrown_in_the_run_fails_it_and_history_keeps_it() throws Exception {
        ui.navigate("tasks", Component.class);
        MacroJobRunner runner = runner(new ScriptSource() {
            public List<String> list() { return List.of("deep"); }
            // An Error rather than an Exception, yet the run still ends as FAILED and is kept in
            // history.
            public Script load(String name) { throw new StackOverflowError(); }
            public boolean exists(String name) { return true; }
        });

        RunRecord record = run(runner, "deep");

        assertThat(record.status()).isEqualTo(RunRecord.Status.FAILED);
        assertThat(history.recent()).containsExactly(record);
    }

    @Test
    void history_keeps_the_newest_two_hundred_runs() {
        Instant at = Instant.now();
        // Counting 0 to 200 inclusive adds 201 runs, one over the limit.
        for (int i = 0; i <= 200; i++) {
            history.add(new RunRecord("run-" + i, "s", "u", RunRecord.Trigger.TIMER, at, at,
                    RunRecord.Status.SUCCESS, null, List.of()));
        }

        assertThat(history.recent()).hasSize(200);
        // run-0, the oldest, is dropped, and run-200, added last, comes first.
        assertThat(history.recent().getFirst().runId()).isEqualTo("run-200");
        assertThat(history.recent().getLast().runId()).isEqualTo("run-1");
    }
}
