package com.vaadin.draiv.driver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasAriaLabel;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasPlaceholder;
import com.vaadin.flow.component.button.Button;

import java.util.Optional;

/**
 * Turns a component into a serializable selector. Preference order:
 * <ol>
 *   <li>component id.</li>
 *   <li>ARIA label / aria-label attribute.</li>
 *   <li>label, then placeholder.</li>
 *   <li>button text.</li>
 *   <li>empty - the component cannot be addressed stably.</li>
 * </ol>
 */
public final class SelectorBuilder {

    /**
     * Static helpers only; no instances.
     */
    private SelectorBuilder() {
    }

    /**
     * The factories always leave exactly one of id and label non-null, so a selector resolves
     * either by id or by text, never both.
     */
    public record Built(String id, String label) {

        /** A selector that resolves by client id. */
        public static Built byId(String id) {
            return new Built(id, null);
        }

        /** A selector that resolves by visible text or ARIA label. */
        public static Built byLabel(String label) {
            return new Built(null, label);
        }
    }

    /**
     * The stable selector for a component, or empty when it cannot be addressed stably.
     *
     * @param c the component to address.
     * @return a stable {@link Built} selector, or empty for an unaddressable component.
     */
    public static Optional<Built> stableSelectorFor(Component c) {
        String id = c.getId().orElse(null);
        // Blank ids count as absent, so an id of only whitespace falls through to the label
        // checks.
        if (id != null && !id.isBlank()) {
            return Optional.of(Built.byId(id));
        }
        if (c instanceof HasAriaLabel hal) {
            String aria = hal.getAriaLabel().orElse(null);
            if (aria != null && !aria.isBlank()) {
                return Optional.of(Built.byLabel(aria));
            }
        }
        // Read even when the component lacks HasAriaLabel, so a raw attribute set on the element
        // still counts.
        String ariaAttr = c.getElement().getAttribute("aria-label");
        if (ariaAttr != null && !ariaAttr.isBlank()) {
            return Optional.of(Built.byLabel(ariaAttr));
        }
        if (c instanceof HasLabel hl) {
            String lbl = hl.getLabel();
            if (lbl != null && !lbl.isBlank()) {
                return Optional.of(Built.byLabel(lbl));
            }
        }
        if (c instanceof HasPlaceholder hp) {
            String ph = hp.getPlaceholder();
            if (ph != null && !ph.isBlank()) {
                return Optional.of(Built.byLabel(ph));
            }
        }
        // Checked last, so a button with its own label, ARIA label or id never falls back to its
        // text.
        if (c instanceof Button b) {
            // A button usually IS its label; its text is a stable, readable handle.
            String txt = b.getText();
            if (txt != null && !txt.isBlank()) {
                return Optional.of(Built.byLabel(txt));
            }
        }
        // Nothing non-blank was found; callers must handle the empty case rather than invent a
        // positional selector.
        return Optional.empty();
    }
}
