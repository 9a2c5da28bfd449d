package com.vaadin.draiv.interaction;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasAriaLabel;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.button.Button;

import java.util.Optional;

/**
 * Helpers for naming Vaadin components in {@link Interaction} targets.
 *
 * <p>The {@code target} field of an Interaction record is what an LLM reads
 * to recognise the user's intent — "the 'Save profile' button" reads well;
 * "button#42" doesn't. {@link #nameOf(Component)} picks the most descriptive
 * available label in priority order: button text → label → aria-label → id →
 * simple class name.
 */
public final class Targets {

    private Targets() {}

    /**
     * Never returns null: a null component yields "?". A blank value at any step falls through to
     * the next source.
     */
    public static String nameOf(Component component) {
        if (component == null) return "?";
        if (component instanceof Button b && b.getText() != null && !b.getText().isBlank()) {
            return b.getText();
        }
        if (component instanceof HasLabel hl && hl.getLabel() != null && !hl.getLabel().isBlank()) {
            return hl.getLabel();
        }
        if (component instanceof HasAriaLabel hal) {
            Optional<String> aria = hal.getAriaLabel();
            if (aria.isPresent() && !aria.get().isBlank()) return aria.get();
        }
        // The raw attribute also covers components that carry aria-label on their element without
        // implementing HasAriaLabel.
        String ariaAttr = component.getElement().getAttribute("aria-label");
        if (ariaAttr != null && !ariaAttr.isBlank()) return ariaAttr;
        Optional<String> id = component.getId();
        if (id.isPresent() && !id.get().isBlank()) return id.get();
        // Last resort, e.g. "TextField". An anonymous subclass yields an empty string here.
        return component.getClass().getSimpleName();
    }
}
