package com.vaadin.draiv.script;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/** One step in a {@link Script}, discriminated by {@code op}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes({
        // These names are the "op" values in stored JSON, so renaming one stops existing scripts
        // from loading. Because Step is sealed, a new subtype also needs an entry here and a case
        // in SugarTable.desugar.
        @JsonSubTypes.Type(value = Step.Navigate.class, name = "navigate"),
        @JsonSubTypes.Type(value = Step.Set.class, name = "set"),
        @JsonSubTypes.Type(value = Step.Click.class, name = "click"),
        @JsonSubTypes.Type(value = Step.Read.class, name = "read"),
        @JsonSubTypes.Type(value = Step.Assist.class, name = "assist"),
        @JsonSubTypes.Type(value = Step.Apply.class, name = "apply")})
public sealed interface Step {

    /** Navigate to a UI {@code Route} (a URL such as {@code /orders/42}). */
    record Navigate(String to) implements Step { }

    /** Set the selected component to {@code value}. */
    record Set(String id, String label, String value) implements Step { }

    /** Click the selected component. */
    record Click(String id, String label) implements Step { }

    /** Read a value into the run outputs under {@code name}. */
    record Read(String name, String id, String label) implements Step { }

    /** Perform a natural-language UI goal with an explicitly enabled assist handler. */
    record Assist(String goal) implements Step { }

    /**
     * Apply a capability operation to the selected component. {@code args} are
     * the positional capability {@code values} (strings) and {@code name} an
     * optional output key.
     */
    record Apply(String id, String label, String capability, String operation,
                 List<String> args, String name) implements Step { }
}
