package com.vaadin.draiv.headless;

import com.vaadin.draiv.interaction.Actor;
import com.vaadin.draiv.interaction.Interaction;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.draiv.script.Script;
import com.vaadin.draiv.script.ScriptRunner;
import com.vaadin.draiv.script.ScriptSource;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs triggered macros one at a time on ONE background thread, each in its own fresh
 * headless session ({@link HeadlessUiFactory}).
 *
 * <p>A run is SUCCESS only when the script completed and no guard denial was recorded;
 * otherwise FAILED with the first denial attributed (a denial the script swallowed still
 * fails the run - rejected side effects are never a quiet success).
 */
public class MacroJobRunner {

    private static final Logger log = LoggerFactory.getLogger(MacroJobRunner.class);

    private final HeadlessUiFactory uiFactory;
    private final IdentityScope identityScope;
    private final RunHistory history;
    private final ScriptSource scripts;
    private final Clock clock;

    // Single thread: jobs run sequentially.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "macro-job-runner");
        t.setDaemon(true);
        return t;
    });

    /**
     * @param uiFactory      factory building a fresh headless UI per run.
     * @param identityScope  scope binding the run's identity for its duration.
     * @param history        run history the records are appended to.
     * @param scripts        source resolving the named script at run time.
     */
    public MacroJobRunner(HeadlessUiFactory uiFactory, IdentityScope identityScope,
                          RunHistory history, ScriptSource scripts) {
        this.uiFactory = uiFactory;
        this.identityScope = identityScope;
        this.history = history;
        this.scripts = scripts;
        this.clock = Clock.systemUTC();
    }

    /**
     * Enqueues the job; the returned future completes with its recorded result.
     */
    public CompletableFuture<RunRecord> submit(MacroJob job, RunRecord.Trigger trigger) {
        // Failures in the run become FAILED records, so the future usually completes normally even
        // for a failed macro.
        return CompletableFuture.supplyAsync(() -> runOnce(job, trigger), executor);
    }

    /**
     * Stops the runner's thread once the queued jobs are done; Spring calls it when the context
     * closes.
     */
    public void shutdown() {
        executor.shutdown();
    }

    private RunRecord runOnce(MacroJob job, RunRecord.Trigger trigger) {
        Instant startedAt = clock.instant();
        // Uses the record's toString, so the label shows the principal kind and its value.
        String runAsLabel = job.runAs().toString();
        String runId = Actor.newRunId();
        // Every run logs a START and an END line, tied together by runId.
        log.info("Macro job START: script='{}' runAs={} trigger={} runId={}",
                job.scriptName(), runAsLabel, trigger, runId);
        RunRecord.Status status;
        String failureDetail = null;

        // The trail is captured in the run's finally block, so failing runs keep theirs too.
        AtomicReference<List<Interaction>> trailRef = new AtomicReference<>(List.of());
        try {
            identityScope.runAs(job.runAs(), () -> {
                // Built inside runAs so UI init listeners and route guards see the run's identity.
                // If it throws, create() has already restored bindings and unlocked, and the
                // finally below is skipped.
                HeadlessUi headless = uiFactory.create();
                try {
                    Script script = scripts.load(job.scriptName());
                    try {
                        ScriptRunner.run(script, job.args(), headless.ui());
                    } catch (RuntimeException scriptError) {
                        // A guard denial can abort the script on the illegal access itself; the
                        // denial is the run's verdict, not the side effect that hit it.
                        if (headless.denials().hasDenials()) {
                            // A recorded denial takes precedence over the script error it
                            // provoked.
                            throw headless.denials().first();
                        }
                        throw scriptError;
                    }
                    // Checked after a normal finish too, so a denial the script swallowed still
                    // fails the run.
                    if (headless.denials().hasDenials()) {
                        throw headless.denials().first();
                    }
                    // Captured errors fail the run only when no denial was recorded.
                    Throwable captured = headless.capturedError();
                    if (captured != null) {
                        // Checked throwables and Errors are wrapped so they reach the
                        // RuntimeException handler below.
                        throw captured instanceof RuntimeException re
                                ? re : new RuntimeException(captured);
                    }
                } finally {
                    // Capture the trail before the headless UI is closed.
                    trailRef.set(InteractionLog
                            .of(headless.ui()).snapshot());
                    // Clear the bindings create() left on this thread and release the lock it took.
                    UI.setCurrent(null);
                    VaadinSession.setCurrent(null);
                    VaadinService.setCurrent(null);
                    // Balances the lock create() left held; close() then locks and unlocks on its
                    // own.
                    headless.session().getLockInstance().unlock();
                    headless.close(); // takes the session lock itself
                }
                return null;
            });
            // Reached only when nothing was thrown out of runAs.
            status = RunRecord.Status.SUCCESS;
        } catch (MacroAccessDeniedException denied) {
            status = RunRecord.Status.FAILED;
            failureDetail = denied.getMessage();
        } catch (RuntimeException | Error ex) {
            // An Error thrown by the script, such as a stack overflow, fails the run like any other
            // failure. The message can be null, which leaves the failure detail null too.
            status = RunRecord.Status.FAILED;
            failureDetail = ex.getMessage();
        }

        Instant finishedAt = clock.instant();
        // Wall-clock duration from a UTC clock, truncated to whole milliseconds.
        long durationMs = Duration.between(startedAt, finishedAt).toMillis();
        if (status == RunRecord.Status.FAILED) {
            log.warn("Macro job END: script='{}' runId={} status=FAILED durationMs={} detail='{}'",
                    job.scriptName(), runId, durationMs, failureDetail);
        } else {
            log.info("Macro job END: script='{}' runId={} status=SUCCESS durationMs={}",
                    job.scriptName(), runId, durationMs);
        }

        RunRecord record = new RunRecord(runId, job.scriptName(), runAsLabel, trigger,
                startedAt, finishedAt, status, failureDetail, trailRef.get());
        // Failed runs are recorded as well, with whatever trail was captured.
        history.add(record);
        return record;
    }
}
