package com.vaadin.draiv.script;

import java.util.List;

/**
 * UI-agnostic facts about a recorded field-like step, computed once at record-time from the bound
 * component: the inferred {@link Input.InputType}, the choice labels (for a select), and a
 * camelCase name suggestion.
 */
public record FieldMeta(Input.InputType inferredType, List<String> choices, String suggestedName) {}
