package com.vaadin.draiv.script;

import com.vaadin.draiv.driver.SelectorBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The convenience-methods↔capability sugar table: a single, pure mapping
 * between the named {@link Step} operations and the normalized
 * capability/operation pairs. It is shared by the {@link ScriptRunner}
 * (execution) and the recording session (recording).
 * <p>
 * This is pure data logic — no {@link com.vaadin.flow.component.Component}, no
 * Vaadin runtime — so it is unit-testable headless.
 * <p>
 * Named steps desugar to capability invocations as follows:
 * <pre>{@code
 * navigate(to)       -> Driver.navigate(to)          (no capability)
 * set(field, value)  -> settable/set(value)          (Settable)
 * click(name)        -> activatable/activate()       (Activatable)
 * read(name, …)      -> readable/value() -> named    (Readable)
 * apply(cap, op,…)   -> the recorded capability/operation verbatim
 * }</pre>
 */
public final class SugarTable {

    private SugarTable() {
    }

    /**
     * A capability invocation to execute: the resolved target selector, the
     * capability and operation, positional argument templates, and an optional
     * output name. The caller supplies the target {@code values} (input
     * substitutions) when actually executing.
     */
    public record Invocation(String id, String label, String capability,
                             String operation, List<String> args,
                             String captureName) {
    }

    /**
     * Desugars a named {@link Step} into the {@link Invocation} that realizes
     * it. Not valid for {@link Step.Navigate}, which is a Route navigation
     * rather than a capability invocation — route it via
     * {@link com.vaadin.draiv.driver.Driver#navigate} instead — nor for
     * {@link Step.Assist}.
     */
    public static Invocation desugar(Step step) {
        // The switch is exhaustive over the sealed Step, so adding a subtype fails to compile
        // until it is handled here.
        return switch (step) {
            // singletonList accepts a null value, whereas List.of would throw, so a Set with a
            // null value still desugars.
            case Step.Set s -> new Invocation(s.id(), s.label(), "settable", "set",
                    Collections.singletonList(s.value()), null);
            case Step.Click c -> new Invocation(c.id(), c.label(),
                    "activatable", "activate", List.of(), null);
            // Only read and apply carry an output name. Set and click pass null.
            case Step.Read r -> new Invocation(r.id(), r.label(), "readable",
                    "value", List.of(), r.name());
            case Step.Apply a -> new Invocation(a.id(), a.label(),
                    a.capability(), a.operation(), a.args(), a.name());
            // ScriptRunner intercepts navigate and assist before calling desugar, so reaching
            // these branches means a caller bypassed that routing.
            case Step.Navigate n ->
                    throw new IllegalArgumentException("navigate is not a capability invocation: " + n);
            case Step.Assist a ->
                    throw new IllegalArgumentException("assist is not a capability invocation: " + a);
        };
    }

    /**
     * Converts an intercepted call into the {@link Step} that replays it: a
     * single-argument {@code settable/set} becomes a {@link Step.Set}, an
     * argument-less {@code activatable/activate} becomes a {@link Step.Click},
     * anything else a generic {@link Step.Apply}. {@code id}/{@code label}
     * identify the component.
     */
    public static Step toStep(SelectorBuilder.Built selector, String capability,
                              String operation, List<String> args) {
        String id = selector.id();
        String label = selector.label();
        // Any other argument count falls through to a generic Apply, which still replays. A Set
        // produced here desugars back to the same settable/set call.
        if ("settable".equals(capability) && "set".equals(operation) && args.size() == 1) {
            return new Step.Set(id, label, args.get(0));
        }
        if ("activatable".equals(capability) && "activate".equals(operation) && args.isEmpty()) {
            return new Step.Click(id, label);
        }
        // Copying means later changes to the caller's list don't alter the step. Unlike
        // List.copyOf, this copy also tolerates null arguments.
        return new Step.Apply(id, label, capability, operation,
                Collections.unmodifiableList(new ArrayList<>(args)), null);
    }
}
