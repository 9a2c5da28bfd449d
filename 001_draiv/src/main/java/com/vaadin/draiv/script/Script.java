package com.vaadin.draiv.script;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A {@link #name()} plus replayable {@link #steps()} — a portable, reusable UI
 * scenario.
 *
 * @param name script identifier
 * @param description human-readable description
 * @param inputs declared input names and types
 * @param steps ordered steps to execute
 * @param summary a short recap of what the script does (may be {@code null})
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Script(String name, String description, List<Input> inputs, List<Step> steps, String summary) {

    /** Convenience constructor without a {@link #summary()}. */
    public Script(String name, String description, List<Input> inputs, List<Step> steps) {
        // A null summary is left out of the JSON because of the NON_NULL inclusion rule.
        this(name, description, inputs, steps, null);
    }

    /**
     * Null lists become empty. Non-null lists are stored as given, not copied. Every withX copy
     * passes through here too, so a blank new name is rejected.
     */
    public Script {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Script.name is required");
        }
        steps = steps == null ? List.of() : steps;
        inputs = inputs == null ? List.of() : inputs;
    }

    /** Returns a copy of this script with a different name. */
    public Script withName(String newName) {
        return new Script(newName, description, inputs, steps, summary);
    }

    /** Returns a copy of this script with a different summary. */
    public Script withSummary(String newSummary) {
        return new Script(name, description, inputs, steps, newSummary);
    }
}
