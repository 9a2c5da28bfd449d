package com.vaadin.draiv.script;

import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.driver.DriverException;
import com.vaadin.draiv.interaction.Actor;
import com.vaadin.flow.automation.ActOutcome;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.Selector;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Executes a {@link Script} as an <em>automated</em> actor: it desugars each
 * {@link Step} to a capability invocation (see {@link SugarTable}) and runs it
 * on a {@link Driver}, resolving {@code ${input}} placeholders against typed
 * inputs. A failed invocation throws {@link DriverException} carrying the
 * structured reasons.
 * <p>
 * The {@link UI}-based entry points run the steps on the supplied {@code ui}
 * via {@link Driver#runInAsync}; the {@link Driver}-based ones run directly on
 * the given driver.
 */
public final class ScriptRunner {

    /**
     * Only [a-zA-Z0-9_-] names form a placeholder, so text such as "${a b}" is not matched and
     * stays literal.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z0-9_\\-]+)\\}");

    private ScriptRunner() {
    }

    /** Runs {@code script} automated on {@code ui}, blocking until complete. */
    public static String run(Script script, Map<String, Object> args, UI ui) {
        return run(script, args, ui, AssistHandler.none());
    }

    /** Runs {@code script} automated on {@code ui}, blocking until complete. */
    public static String run(Script script, Map<String, Object> args, UI ui,
            AssistHandler assistHandler) {
        try {
            return runAsync(script, args, ui, assistHandler).get();
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new DriverException("Interrupted while running script", e);
        } catch (ExecutionException e) {
            // Rethrow a runtime failure from the run unchanged.
            Throwable cause = e.getCause();
            // Rethrowing unchanged keeps a DriverException from a failed step, with its reasons,
            // intact. Only checked causes are wrapped.
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new DriverException("Failed to run script", cause);
        }
    }

    /**
     * Runs {@code script} automated on {@code ui}, <b>without blocking</b>,
     * returning the driver's run id.
     */
    public static CompletableFuture<String> runAsync(Script script, Map<String, Object> args,
            UI ui) {
        return runAsync(script, args, ui, AssistHandler.none());
    }

    /**
     * Runs {@code script} automated on {@code ui}, <b>without blocking</b>,
     * returning the driver's run id.
     */
    public static CompletableFuture<String> runAsync(Script script, Map<String, Object> args,
            UI ui, AssistHandler assistHandler) {
        // Resolve inputs before scheduling the run.
        Map<String, Object> values = resolveInputs(script, args);
        // Inputs were resolved above, so a missing or unparsable input throws in the caller. Only
        // step failures reach the returned future.
        String runId = Actor.newRunId();
        Actor actor = Actor.script(runId, script.name());

        // Run under the script actor on the UI; the future completes with the
        // runId.
        return Driver.runInAsync(ui, actor, driver -> {
            run(script, driver, values, safeAssistHandler(assistHandler));
            return runId;
        });
    }

    /** Runs {@code script} on an already-attached driver. */
    public static void run(Script script, Map<String, Object> args, Driver driver) {
        run(script, args, driver, AssistHandler.none());
    }

    /** Runs {@code script} on an already-attached driver. */
    public static void run(Script script, Map<String, Object> args, Driver driver,
            AssistHandler assistHandler) {
        run(script, driver, resolveInputs(script, args), safeAssistHandler(assistHandler));
    }

    /**
     * Steps run in order and the first failure stops the rest. Steps that already ran stay
     * applied.
     */
    private static void run(Script script, Driver driver, Map<String, Object> values,
            AssistHandler assistHandler) {
        for (Step step : script.steps()) {
            execute(step, values, driver, assistHandler);
        }
    }

    private static void execute(Step step, Map<String, Object> values,
            Driver driver, AssistHandler assistHandler) {
        executeStep(step, values, driver, assistHandler);
    }

    /**
     * Executes a single {@link Step} against an already-attached
     * {@link Driver}: a {@code navigate} step via
     * {@link Driver#navigate(String)}, an {@code assist} step via the assist
     * handler, or any other step as a capability {@code apply} (its arg
     * templates resolved, then {@link Driver#apply}). {@code values} are the
     * resolved inputs used to substitute {@code ${name}} placeholders.
     */
    public static void executeStep(Step step, Map<String, Object> values, Driver driver) {
        executeStep(step, values, driver, AssistHandler.none());
    }

    /**
     * Executes a single {@link Step} against an already-attached
     * {@link Driver}, using {@code assistHandler} to resolve AI assist steps.
     */
    public static void executeStep(Step step, Map<String, Object> values, Driver driver,
            AssistHandler assistHandler) {
        // Guarded again because this is a public entry that may receive null.
        AssistHandler handler = safeAssistHandler(assistHandler);

        switch (step) {
            // A null route is passed to the driver as an empty string.
            case Step.Navigate nav -> driver.navigate(nav.to() == null ? "" : nav.to());
            case Step.Assist a -> {
                // The goal may itself be a placeholder. Its typed value is passed as text.
                Object goal = resolveValue(a.goal(), values);
                handler.assist(goal == null ? "" : goal.toString(), values, driver);
            }
            default -> {
                SugarTable.Invocation inv = SugarTable.desugar(step);
                executeApply(driver, values, inv.id(), inv.label(), inv.capability(),
                        inv.operation(), inv.args(), inv.captureName(), step);
            }
        }
    }

    private static void executeApply(Driver driver, Map<String, Object> values, String id,
            String label, String capability, String operation, List<String> argTemplates,
            String captureName, Step source) {
        // A selector that resolves to nothing fails here, before any argument is resolved.
        Component c = driver.find(selectorFor(id, label, source));
        List<Object> args = resolveArgs(argTemplates, values);
        ActOutcome out = driver.apply(c, capability, operation, args, captureName);
        requireOk(out, source);
    }

    /**
     * Resolves each argument template against {@code values}: a pure
     * {@code ${input}} placeholder substitutes the input's typed value (any
     * type); other text has its placeholders substituted. A {@code null}
     * result is passed as the empty string.
     */
    private static List<Object> resolveArgs(List<String> templates, Map<String, Object> values) {
        // Steps without arguments, such as click and read, get an empty list.
        if (templates == null || templates.isEmpty()) {
            return List.of();
        }
        Object[] resolved = new Object[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            Object v = resolveValue(templates.get(i), values);
            // A null value is sent as the empty string. For example, a Set whose value is null
            // clears the field to "". The resulting list is fixed-size.
            resolved[i] = v == null ? "" : v;
        }
        return Arrays.asList(resolved);
    }

    /** Falls back to {@link AssistHandler#none()} when no handler is given. */
    private static AssistHandler safeAssistHandler(AssistHandler handler) {
        return handler == null ? AssistHandler.none() : handler;
    }

    /**
     * The id wins when both are present. A blank id or label counts as absent.
     */
    private static Selector selectorFor(String id, String label, Step source) {
        if (id != null && !id.isBlank()) {
            return By.id(id);
        }
        if (label != null && !label.isBlank()) {
            return By.caption(label);
        }
        throw new DriverException("Step needs either id or label: " + source);
    }

    /**
     * Only declared inputs are kept, and extra args are ignored. A null given value falls back to
     * the default, and the default is coerced the same way, e.g. integer "5" becomes 5.
     */
    private static Map<String, Object> resolveInputs(Script script, Map<String, Object> args) {
        Map<String, Object> resolved = new HashMap<>();
        for (Input input : script.inputs()) {
            Object given = args == null ? null : args.get(input.name());
            if (given == null) {
                if (input.defaultValue() != null) {
                    resolved.put(input.name(), coerce(input.defaultValue(), input.type()));
                } else {
                    throw new DriverException("Missing required input: " + input.name());
                }
            } else {
                resolved.put(input.name(), coerce(given, input.type()));
            }
        }
        return resolved;
    }

    /**
     * Integer from a Number truncates, e.g. 3.9 becomes 3. Date text must be ISO, e.g. 2024-01-31,
     * or LocalDate.parse throws. A select collection [A, B] becomes "A, B".
     */
    private static Object coerce(Object value, Input.InputType type) {
        return switch (type) {
            case string -> value == null ? null : value.toString();
            // A non-numeric string fails with a NumberFormatException.
            case integer -> value instanceof Number n
                    ? n.intValue()
                    : Integer.parseInt(value.toString());
            case date -> value instanceof LocalDate d ? d : LocalDate.parse(value.toString());
            // A multi-select value arrives as a collection; flatten to the same
            // comma-joined string a single-valued select yields.
            case select -> value instanceof Collection<?> c
                    ? c.stream().map(String::valueOf)
                            .collect(Collectors.joining(", "))
                    : (value == null ? null : value.toString());
        };
    }

    /**
     * Resolves a step attr/arg against the inputs. A template that is a pure
     * {@code ${name}} placeholder yields the input's <em>typed</em> value (any
     * type — integer, date, …); other text has its placeholders substituted.
     * Unknown inputs throw.
     */
    private static Object resolveValue(String template, Map<String, Object> values) {
        if (template == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        // A template that is exactly one placeholder keeps the typed value, e.g. "${qty}" gives
        // Integer 3, while "Qty ${qty}" gives "Qty 3". Unknown names throw rather than staying
        // literal.
        if (m.matches()) {
            String name = m.group(1);
            if (!values.containsKey(name)) {
                throw new DriverException("Unknown input: " + name);
            }
            return values.get(name);
        }
        StringBuilder out = new StringBuilder();
        Matcher all = PLACEHOLDER.matcher(template);
        while (all.find()) {
            String name = all.group(1);
            if (!values.containsKey(name)) {
                throw new DriverException("Unknown input: " + name);
            }
            Object v = values.get(name);
            // quoteReplacement stops a value containing $ or \ from being read as a group
            // reference.
            all.appendReplacement(out,
                    Matcher.quoteReplacement(v == null ? "" : v.toString()));
        }
        all.appendTail(out);
        return out.toString();
    }

    /** Throws a {@link DriverException} carrying the outcome's reasons if not ok. */
    private static void requireOk(ActOutcome outcome, Step step) {
        if (outcome.ok()) {
            return;
        }
        String why;
        // With no reasons, the detail is used instead, and it becomes the text "null" when absent.
        if (outcome.reasons().isEmpty()) {
            why = String.valueOf(outcome.detail());
        } else {
            why = outcome.reasons().stream()
                    .map(r -> r.code() + ": " + r.detail())
                    .collect(Collectors.joining("; "));
        }
        throw new DriverException(why + " [" + step + "]");
    }

    /** Handles explicit {@link Step.Assist} steps. */
    @FunctionalInterface
    public interface AssistHandler {

        void assist(String goal, Map<String, Object> values, Driver driver);

        /** Handler that rejects assist steps instead of running them. */
        static AssistHandler none() {
            // This throws at the first assist step. Any steps before it have already run.
            return (goal, values, driver) -> {
                throw new DriverException("Script contains assist step but no AI assist handler is configured: " + goal);
            };
        }
    }
}
