/*
 * Unit tests for RecordingReview's static helpers, run without a Spring context.
 * collapseConsecutiveSets merges runs of Sets on the same field. uniqueName picks a free input
 * name. build turns reviewed steps plus InputSelections into a Script with inputs and ${name}
 * placeholders. Steps are built by hand; Set and Click take null as their first argument and a
 * label second. Every rejected build is expected to throw IllegalArgumentException: duplicate
 * names, a selection on a non-Set step, an invalid or blank name, an out-of-range index, or a
 * select input with no choices.
 */
package com.vaadin.draiv.script;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RecordingReviewTest {

    /**
     * Typing shows up as repeated Sets on one field. Collapsing keeps only the last write.
     */
    @Test
    void collapses_consecutive_same_field_sets_last_write_wins() {
        List<Step> in = List.of(
                new Step.Navigate("tasks"),
                new Step.Set(null, "Title", "a"),
                new Step.Set(null, "Title", "ab"),
                new Step.Set(null, "Title", "abc"),
                new Step.Click(null, "Save"));

        // Trace: Navigate, Set a, Set ab, Set abc, Click becomes Navigate, Set abc, Click. That is
        // 5 steps in and 3 out.
        List<Step> out = RecordingReview.collapseConsecutiveSets(in);

        assertThat(out).hasSize(3);
        assertThat(out.get(1)).isInstanceOfSatisfying(
                Step.Set.class, s -> assertThat(s.value()).isEqualTo("abc"));
    }

    @Test
    void keeps_non_consecutive_same_field_sets() {
        // The Click between the two Sets breaks the run, so both Sets survive: 3 steps in, 3 steps
        // out.
        List<Step> in = List.of(
                new Step.Set(null, "Title", "a"),
                new Step.Click(null, "Next"),
                new Step.Set(null, "Title", "b"));

        assertThat(RecordingReview.collapseConsecutiveSets(in)).hasSize(3);
    }

    @Test
    void unique_name_suffixes_collisions() {
        // A free base name is returned unchanged. A taken one gets a numeric suffix starting at 2,
        // moving past suffixes already in use: {x} gives x2, and {x, x2} gives x3.
        assertThat(RecordingReview.uniqueName("x", Set.of())).isEqualTo("x");
        assertThat(RecordingReview.uniqueName("x", Set.of("x"))).isEqualTo("x2");
        assertThat(RecordingReview.uniqueName("x", Set.of("x", "x2"))).isEqualTo("x3");
    }

    @Test
    void build_rewrites_marked_set_and_adds_input() {
        List<Step> steps = List.of(
                new Step.Navigate("tasks"),
                new Step.Set(null, "Title", "Buy bread"),
                new Step.Click(null, "Create"));
        // Index 1 points at the Set. The default given is the same literal that was recorded.
        RecordingReview.InputSelection selection = new RecordingReview.InputSelection(
                1, "title", Input.InputType.string, "Buy bread");

        Script script = RecordingReview.build(
                "m", "", steps, List.of(selection), Map.of());

        assertThat(script.inputs())
                .singleElement()
                .satisfies(input -> {
                    assertThat(input.name()).isEqualTo("title");
                    assertThat(input.type()).isEqualTo(Input.InputType.string);
                    assertThat(input.defaultValue()).isEqualTo("Buy bread");
                });

        // Only the marked step changes, and its value becomes the placeholder ${title}, in the
        // syntax ScriptRunner substitutes.
        assertThat(script.steps().get(1)).isInstanceOfSatisfying(
                Step.Set.class, s -> assertThat(s.value()).isEqualTo("${title}"));
    }

    @Test
    void build_leaves_unmarked_sets_literal() {
        List<Step> steps = List.of(new Step.Set(null, "Title", "Buy bread"));

        // With no selections, build adds no inputs and leaves the Set's literal untouched.
        Script script = RecordingReview.build(
                "m", "", steps, List.of(), Map.of());

        assertThat(script.inputs()).isEmpty();
        assertThat(script.steps().get(0)).isInstanceOfSatisfying(
                Step.Set.class, s -> assertThat(s.value()).isEqualTo("Buy bread"));
    }

    @Test
    void build_rejects_duplicate_names() {
        List<Step> steps = List.of(
                new Step.Set(null, "A", "1"),
                new Step.Set(null, "B", "2"));
        // The two selections point at two different Set steps but share the name "dup". build
        // rejects this instead of renaming through uniqueName.
        RecordingReview.InputSelection first = new RecordingReview.InputSelection(
                0, "dup", Input.InputType.string, "1");
        RecordingReview.InputSelection second = new RecordingReview.InputSelection(
                1, "dup", Input.InputType.string, "2");

        assertThatThrownBy(() -> RecordingReview.build(
                "m", "", steps, List.of(first, second), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void build_rejects_selection_pointing_at_non_set_step() {
        List<Step> steps = List.of(new Step.Navigate("tasks"), new Step.Set(null, "Title", "x"));
        // Index 0 is the Navigate step, which has no value to turn into an input.
        RecordingReview.InputSelection selection = new RecordingReview.InputSelection(
                0, "title", Input.InputType.string, "x");

        assertThatThrownBy(() -> RecordingReview.build(
                "m", "", steps, List.of(selection), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void build_rejects_invalid_name() {
        List<Step> steps = List.of(new Step.Set(null, "A", "1"));
        // A name with a space in it is refused.
        RecordingReview.InputSelection bad = new RecordingReview.InputSelection(
                0, "has space", Input.InputType.string, "1");

        assertThatThrownBy(() -> RecordingReview.build(
                "m", "", steps, List.of(bad), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void build_select_out_of_choices_sets_allow_custom_value() {
        List<Step> steps = List.of(new Step.Set(null, "Priority", "Urgent"));
        // fieldMeta is keyed with Recording.keyOf over the same null and label as the Set step, so
        // build finds the choices Low and High for the Priority field.
        Map<String, FieldMeta> fieldMeta = Map.of(
                Recording.keyOf(null, "Priority"),
                new FieldMeta(
                        Input.InputType.select,
                        List.of("Low", "High"),
                        "priority"));
        RecordingReview.InputSelection selection = new RecordingReview.InputSelection(
                0, "priority", Input.InputType.select, "Urgent");

        Script script = RecordingReview.build(
                "m", "", steps, List.of(selection), fieldMeta);

        Input input = script.inputs().get(0);
        assertThat(input.type()).isEqualTo(Input.InputType.select);
        assertThat(input.choices()).containsExactly("Low", "High");
        // The recorded value "Urgent" is not among the choices, so the input keeps those choices
        // but allows custom values, and its own default still passes.
        assertThat(input.isAllowCustomValue()).isTrue();
    }

    @Test
    void build_select_without_choices_is_rejected() {
        List<Step> steps = List.of(new Step.Set(null, "Priority", "Low"));
        RecordingReview.InputSelection selection = new RecordingReview.InputSelection(
                0, "priority", Input.InputType.select, "Low");

        // With an empty fieldMeta the select input has no choices, so build refuses it.
        assertThatThrownBy(() -> RecordingReview.build(
                "m", "", steps, List.of(selection), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void build_rejects_blank_name() {
        List<Step> steps = List.of(new Step.Set(null, "A", "1"));
        // A name made only of whitespace counts as blank and is rejected.
        RecordingReview.InputSelection blank = new RecordingReview.InputSelection(
                0, "   ", Input.InputType.string, "1");

        assertThatThrownBy(() -> RecordingReview.build(
                "m", "", steps, List.of(blank), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void build_rejects_out_of_range_step_index() {
        List<Step> steps = List.of(new Step.Set(null, "A", "1"));
        // Index 5 with only one step is reported as IllegalArgumentException rather than escaping
        // as an index error.
        RecordingReview.InputSelection oob = new RecordingReview.InputSelection(
                5, "x", Input.InputType.string, "1");

        assertThatThrownBy(() -> RecordingReview.build(
                "m", "", steps, List.of(oob), Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
