package com.vaadin.draiv.driver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.NativeLabel;

import java.util.Optional;

/**
 * Derives a component's semantic name from what it carries for itself - its class and its own
 * label or text - rather than from its position in the tree.
 */
public final class TreePath {

    private TreePath() {
    }

    /** A component's semantic name: class plus its text handle, e.g. {@code Button "Save"}. */
    public static String semanticName(Component c) {
        // The simple name drops the package, so same-named classes from different packages get the
        // same prefix.
        String type = c.getClass().getSimpleName();
        // The label comes from SelectorBuilder, so the name matches the recorded selector.
        Optional<String> label = SelectorBuilder.stableSelectorFor(c)
                .flatMap(b -> Optional.ofNullable(b.label()));
        // For a NativeLabel, prefer the element text outright.
        if (c instanceof NativeLabel) {
            // For a component with an id the selector carries no label, so its name comes from the
            // element text instead.
            String text = c.getElement().getText();
            if (text != null && !text.isBlank()) {
                return type + " \"" + abbreviate(text) + "\"";
            }
        }
        return label.map(l -> type + " \"" + abbreviate(l) + "\"")
                // Fall back to the literal element text for components whose captions do
                // not surface through a Has* interface.
                .orElseGet(() -> {
                    String text = c.getElement().getText();
                    return text == null || text.isBlank() ? type
                            : type + " \"" + abbreviate(text) + "\"";
                });
    }

    private static String abbreviate(String s) {
        s = s.strip();
        // Strips first, then caps at 40 characters: a 50-character text becomes its first 37
        // characters plus "...", and exactly 40 is kept whole.
        return s.length() > 40 ? s.substring(0, 37) + "..." : s;
    }
}
