package com.vaadin.draiv.ai.ui;

import com.vaadin.draiv.ai.presenter.TextPresenterProperties;
import com.vaadin.draiv.ai.presenter.TextPresenterService;
import com.vaadin.draiv.session.AgentScope;
import com.vaadin.draiv.session.AssistPrincipal;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.shared.Registration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Runs UI-assist turns for controls.
 * <p>
 * Every call runs under a principal obtained from {@link AssistPrincipal} for
 * the caller's UI, so one {@code TextPresenterService} can serve every
 * signed-in user. The work runs on a daemon pool (overlapping turns are
 * allowed); {@link #assist(String) assist} must be called on the UI thread.
 */
public class UiAssistant implements AutoCloseable {

    private final TextPresenterService presenter;

    private final TextPresenterProperties properties;

    private final AssistPrincipal assistPrincipal;

    /**
     * A cached pool gives each overlapping turn its own thread, with no upper bound. Daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "draiv-assist");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param presenter the configured text presenter the turns run on
     * @param properties used to report why the facade is disabled
     * @param assistPrincipal provides the caller identity that binds a turn to its UI
     */
    public UiAssistant(TextPresenterService presenter, TextPresenterProperties properties, AssistPrincipal assistPrincipal) {
        this.presenter = presenter;
        this.properties = properties;
        this.assistPrincipal = assistPrincipal;
    }

    /**
     * @return whether an API key is configured and turns can run
     */
    public boolean isEnabled() {
        // disabledReason depends on this same flag and returns null exactly when this is true.
        return properties.isEnabled();
    }

    /**
     * @return a notification-ready explanation when {@link #isEnabled()} is
     *         false, or {@code null} when the facade is enabled
     */
    public String disabledReason() {
        if (properties.isEnabled()) {
            return null;
        }
        return "AI is off: no API key for " + properties.providerDisplayName() + ". Set " + properties.apiKeyProperty() + " and restart.";
    }

    /**
     * Runs one turn with no progress callback; {@link #assist(String, Consumer)}
     * for live progress.
     */
    public CompletableFuture<TextPresenterService.AssistResult> assist(String goal) {
        return assist(goal, null);
    }

    /**
     * Starts one assist turn. Call on the UI thread. The overload without an
     * {@link AgentScope} sees the whole UI.
     *
     * @param goal the user's natural-language goal
     * @param events optional sink for each {@link TextPresenterService.TurnEvent},
     *            called from the worker thread; forward UI work via {@code ui.access}
     * @return a future for the turn's result
     */
    public CompletableFuture<TextPresenterService.AssistResult> assist(String goal,
            Consumer<TextPresenterService.TurnEvent> events) {
        return assist(goal, null, events);
    }

    /**
     * @param scope bounds what the turn may see and touch, or {@code null} for
     *            the whole UI
     * @see #assist(String, Consumer)
     */
    public CompletableFuture<TextPresenterService.AssistResult> assist(String goal, AgentScope scope,
            Consumer<TextPresenterService.TurnEvent> events) {
        UI ui = UI.getCurrent();
        // UI.getCurrent() is thread-bound, so calling from a worker fails fast here.
        if (ui == null) {
            throw new IllegalStateException("UiAssistant.assist(...) must be called on the UI thread (UI.getCurrent() was null).");
        }
        // Obtain the identity on the calling (UI) thread, binding this turn to this UI.
        String principal = assistPrincipal.forCurrentUi(ui);
        // The scope is pushed before the turn is submitted, so it is on the stack for the whole
        // run.
        Registration applied = scope == null ? null : scope.applyTo(ui);
        CompletableFuture<TextPresenterService.AssistResult> run;
        // If submission fails, for example with RejectedExecutionException after close(), the
        // scope is popped again so it does not stay on the UI's stack.
        try {
            run = CompletableFuture.supplyAsync(() -> presenter.assist(principal, goal, null, events), executor);
        } catch (RuntimeException e) {
            if (applied != null) {
                applied.remove();
            }
            throw e;
        }
        if (applied == null) {
            return run;
        }
        // The pop goes through ui.access because the stack is UI state and this callback runs off
        // the UI thread. Catching UIDetachedException stops a detached UI from turning a
        // successful turn into a failed future.
        return run.whenComplete((result, error) -> {
            try {
                ui.access(applied::remove);
            } catch (UIDetachedException ignored) {
                // The UI is gone; nothing is left to clean up.
            }
        });
    }

    /**
     * The pool that runs assist turns.
     */
    protected Executor executor() {
        return executor;
    }

    @Override
    public void close() {
        // This interrupts running turns, and any later assist call fails at submission.
        executor.shutdownNow();
    }
}
