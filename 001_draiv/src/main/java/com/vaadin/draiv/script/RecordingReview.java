package com.vaadin.draiv.script;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure, UI-independent logic for the recording review dialog: refining a
 * recording into a {@link Script} before it is stored.
 */
public final class RecordingReview {

    /**
     * Same character class as ScriptRunner's placeholder pattern, so every accepted name yields a
     * ${name} the runner will substitute.
     */
    private static final Pattern VALID_NAME =
            Pattern.compile("[a-zA-Z0-9_\\-]+");

    private RecordingReview() {
    }

    /**
     * Collapses runs of two or more consecutive {@link Step.Set} steps that
     * target the same field ({@code id} when present, otherwise
     * {@code label}) into a single {@code Set} carrying only the final value,
     * e.g. a search field that was set once per keystroke. Intermediate values
     * are dropped.
     * <p>
     * Only directly-consecutive steps collapse; any other step in between (a
     * click, another field, etc.) breaks the run.
     */
    public static List<Step> collapseConsecutiveSets(List<Step> steps) {
        List<Step> out = new ArrayList<>();
        for (Step step : steps) {
            // The comparison is against the last kept step, which is already the collapsed one, so
            // a run of any length ends as one Set. Empty input gives an empty list.
            if (step instanceof Step.Set set
                    && !out.isEmpty()
                    && out.get(out.size() - 1) instanceof Step.Set previous
                    && sameField(previous, set)) {
                // Replace the previous keystroke with the later one.
                out.set(out.size() - 1, set);
            } else {
                out.add(step);
            }
        }
        return out;
    }

    /**
     * Uses the same key as the field metadata map, so collapsing and the select-choice lookup
     * agree on what counts as one field.
     */
    private static boolean sameField(Step.Set a, Step.Set b) {
        return Recording.keyOf(a.id(), a.label())
                .equals(Recording.keyOf(b.id(), b.label()));
    }

    /**
     * Returns {@code base} if it isn't already in {@code taken}, otherwise the
     * first free {@code base2}, {@code base3}, …
     */
    public static String uniqueName(String base, Set<String> taken) {
        if (!taken.contains(base)) {
            return base;
        }
        // Numbering starts at 2 and the base is never suffixed with 1. For example, with taken
        // {report, report2} the result is report3.
        int n = 2;
        while (taken.contains(base + n)) {
            n++;
        }
        return base + n;
    }

    /**
     * One field chosen to be exposed as an input: the index of its
     * {@code set} step, the input name, the declared type and the default
     * value.
     */
    public record InputSelection(int stepIndex, String name, Input.InputType type, String defaultValue) {
    }

    /**
     * Refines a recording into a {@link Script}. Pure and UI-independent.
     * <p>
     * For each {@link InputSelection} the corresponding {@link Step.Set} step
     * has its literal value replaced with the {@code ${name}} placeholder and
     * an {@link Input} is emitted with the given declared type and default.
     * For a {@link Input.InputType#select} input the choices are resolved from
     * the field metadata captured at record time: they are pre-filled in the
     * input, and custom values are allowed only when the default value itself
     * isn't among the recorded options. Unselected fields remain literal.
     *
     * @throws IllegalArgumentException if a name is blank, not
     *         {@code [a-zA-Z0-9_\-]+}, duplicated, the index is out of range or
     *         points at a non-{@code set} step, or a select input has no
     *         captured choices
     */
    public static Script build(String name, String description,
            List<Step> steps, List<InputSelection> selections,
            Map<String, FieldMeta> fieldMeta) {
        // This is a same-size copy, so selection indices keep pointing at the recorded positions.
        // The caller's list is left unmodified.
        List<Step> outSteps = new ArrayList<>(steps);
        List<Input> inputs = new ArrayList<>();
        Set<String> usedNames = new LinkedHashSet<>();

        for (InputSelection selection : selections) {
            // The trimmed name is what gets validated and used. A null name becomes empty and is
            // rejected, and the error message shows the untrimmed original.
            String inputName = selection.name() == null ? "" : selection.name().trim();
            if (inputName.isBlank() || !VALID_NAME.matcher(inputName).matches()) {
                throw new IllegalArgumentException("Invalid input name: '"
                        + selection.name() + "'");
            }
            // Checked after the name is validated and before the index, so a duplicate is reported
            // even when its index is also bad.
            if (!usedNames.add(inputName)) {
                throw new IllegalArgumentException(
                        "Duplicate input name: " + inputName);
            }
            if (selection.stepIndex() < 0 || selection.stepIndex() >= steps.size()) {
                throw new IllegalArgumentException(
                        "Selection stepIndex out of range: " + selection.stepIndex());
            }
            // Reads from the recorded steps, not outSteps, so the type check always sees the
            // original step.
            Step target = steps.get(selection.stepIndex());
            if (!(target instanceof Step.Set set)) {
                throw new IllegalArgumentException("Selection does not point at a"
                        + " set step: index " + selection.stepIndex());
            }

            outSteps.set(selection.stepIndex(), new Step.Set(set.id(), set.label(), "${" + inputName + "}"));
            inputs.add(toInput(inputName, selection, set, fieldMeta));
        }

        return new Script(name, description, List.copyOf(inputs), List.copyOf(outSteps));
    }

    /**
     * Builds the {@link Input} for one selected field, resolving a
     * {@link Input.InputType#select} input's choices from the captured field
     * metadata.
     */
    private static Input toInput(String name, InputSelection selection,
            Step.Set set, Map<String, FieldMeta> fieldMeta) {
        String defaultValue = selection.defaultValue();
        if (selection.type() != Input.InputType.select) {
            return new Input(name, selection.type(), defaultValue);
        }

        // The key is built from the step's own id and label, which matches how
        // RecordingSessionImpl stored the metadata.
        FieldMeta meta = fieldMeta.get(Recording.keyOf(set.id(), set.label()));
        List<String> choices = meta == null ? null : meta.choices();
        if (choices == null || choices.isEmpty()) {
            throw new IllegalArgumentException("Input '" + name + "' is type"
                    + " select but the field had no choices");
        }
        // Pre-fill the choices the field offered. Default to a closed set,
        // allowing custom values only when the default value isn't one of the
        // options.
        Boolean allowCustom = choices.contains(defaultValue) ? null : Boolean.TRUE;
        // For example, choices [A, B] with default C gives allowCustom TRUE, while default A
        // leaves it null rather than false.
        return new Input(name, Input.InputType.select, defaultValue,
                choices, allowCustom, null);
    }
}
