package com.vaadin.draiv.script;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A declared input of a recorded script, filled in by the operator before a run.
 * {@code defaultValue} is a prefilled value.
 *
 * <p>{@code NON_NULL} drops unset optional fields when serialized.
 *
 * @param name the input name; required
 * @param type the input type; defaults to {@link InputType#string}
 * @param defaultValue prefilled value, may be {@code null} or empty
 * @param choices for {@link InputType#select}, the offered values (non-empty); optional
 *     otherwise
 * @param allowCustomValue whether a free-text custom value is allowed besides choices
 * @param multi whether multiple choices may be selected
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Input(
        String name,
        Input.InputType type,
        String defaultValue,
        List<String> choices,
        Boolean allowCustomValue,
        Boolean multi
) {
    /** How the operator fills in a run-time value for a declared input. */
    public enum InputType {string, integer, date, select}

    /** Convenience constructor without choices or select flags. */
    public Input(String name, InputType type, String defaultValue) {
        this(name, type, defaultValue, null, null, null);
    }

    public Input {
        // A null, empty or whitespace-only name is rejected, so every constructed Input has a
        // usable name.
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Input.name is required");
        // A null type defaults to string, so type is never null after construction.
        if (type == null) type = InputType.string;
        if (type == InputType.select) {
            // A select needs at least one choice; without choices there would be nothing to offer
            // the operator.
            if (choices == null || choices.isEmpty()) {
                throw new IllegalArgumentException(
                        "Input '" + name + "' is type=select but has no choices");
            }
            // List.copyOf keeps later changes to the caller's list from reaching this record and
            // rejects null elements.
            choices = List.copyOf(choices);
        } else if (choices != null) {
            choices = List.copyOf(choices);
        }
    }

    /** Whether this select allows multiple selected values; {@code false} when unset. */
    @JsonIgnore
    public boolean isMulti() {
        // multi is a nullable Boolean; both null and false read as false here.
        return Boolean.TRUE.equals(multi);
    }

    /** Whether this select allows a free-text custom value; {@code false} when unset. */
    @JsonIgnore
    public boolean isAllowCustomValue() {
        return Boolean.TRUE.equals(allowCustomValue);
    }
}
