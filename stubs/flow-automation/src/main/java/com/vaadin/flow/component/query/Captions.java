/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasAriaLabel;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasPlaceholder;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;

import java.util.Objects;
import java.util.stream.Stream;

/** The names a user sees on a component: label, accessible name, placeholder, button text. */
public final class Captions {

    private Captions() {
    }

    /** The visible label, or null. */
    public static String label(Component c) {
        return c instanceof HasLabel hl ? blankToNull(hl.getLabel()) : null;
    }

    /** The accessible name (aria-label), read from the component API or the raw attribute, or null. */
    public static String ariaLabel(Component c) {
        String aria = c instanceof HasAriaLabel hal ? hal.getAriaLabel().orElse(null) : null;
        return blankToNull(aria != null ? aria : c.getElement().getAttribute("aria-label"));
    }

    /** The placeholder, or null. */
    public static String placeholder(Component c) {
        return c instanceof HasPlaceholder hp ? blankToNull(hp.getPlaceholder()) : null;
    }

    /** A button's caption, or null for anything else. */
    public static String buttonText(Component c) {
        return c instanceof Button b ? blankToNull(b.getText()) : null;
    }

    /** The component's own text (not its children's), or null. */
    public static String text(Component c) {
        String text = c instanceof HasText ht ? ht.getText() : c.getElement().getText();
        return blankToNull(text == null ? null : text.strip());
    }

    /** The name that keys a component: label, then accessible name, then button text. */
    public static String name(Component c) {
        return Stream.of(label(c), ariaLabel(c), buttonText(c))
                .filter(s -> s != null).findFirst().orElse(null);
    }

    /** Whether {@code caption} is the label, accessible name, placeholder or button text. */
    public static boolean matches(Component c, String caption) {
        return caption != null && Stream.of(label(c), ariaLabel(c), placeholder(c), buttonText(c))
                .anyMatch(caption::equals);
    }

    /**
     * The label an option component shows for {@code item}: its item label generator, else the
     * item's text.
     */
    @SuppressWarnings("unchecked")
    public static String itemLabel(Component c, Object item) {
        try {
            if (c.getClass().getMethod("getItemLabelGenerator").invoke(c) instanceof ItemLabelGenerator<?> labels) {
                return ((ItemLabelGenerator<Object>) labels).apply(item);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // No generator: fall through to the item's text.
        }
        return Objects.toString(item, "");
    }

    /** The simple class name; for an anonymous class, the nearest named superclass. */
    public static String typeName(Component c) {
        Class<?> type = c.getClass();
        while (type.getSimpleName().isEmpty()) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
