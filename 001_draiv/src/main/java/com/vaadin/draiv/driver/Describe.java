package com.vaadin.draiv.driver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.component.snapshot.DescriptionContributors;
import com.vaadin.flow.component.snapshot.NodeFacts;
import com.vaadin.flow.component.snapshot.Snapshot;

/**
 * Produces a compact, indented text snapshot of the component tree.
 *
 * <p>Format — {@code SimpleName [id="…"] label="…" placeholder="…" value=…}.
 * Every attribute is omitted when empty so a line stays compact. Components
 * below the view root without an {@code id} get {@code ref="…"} with their
 * reference string instead.
 */
public final class Describe {

    private Describe() {
    }

    /** Summary options. */
    public static String of(Object root) {
        return of(root, DescribeOptions.summary());
    }

    /**
     * Walks the component tree and produces a text snapshot.
     *
     * <p>Two root shapes:</p>
     * <ul>
     *   <li>A {@link UI} — renders from the first entry of the UI's
     *       active router targets chain when that is a component,
     *       otherwise from the UI itself.</li>
     *   <li>A {@link Component} — renders that component as the root.</li>
     * </ul>
     */
    public static String of(Object root, DescribeOptions options) {
        Component rendered;
        Component viewRoot;
        // When the active chain is empty or its first entry is not a Component, rendering starts
        // at the UI and viewRoot stays null, so no line gets ref=.
        if (root instanceof UI ui) {
            var target = ui.getInternals().getActiveRouterTargetsChain()
                    .stream().findFirst().orElse(null);
            if (target instanceof Component c) {
                rendered = c;
                viewRoot = c;
            } else {
                rendered = ui;
                viewRoot = null;
            }
        } else if (root instanceof Component c) {
            rendered = c;
            viewRoot = c;
        } else {
            throw new IllegalArgumentException("Unsupported root: " + root);
        }
        StringBuilder sb = new StringBuilder();
        Snapshot.walk(rendered, (component, facts, depth) -> {
            // Controls marked as draiv, invisible components and components hidden by contributors
            // produce no line.
            if (isDraivControl(component)) {
                return false;
            }
            if (!facts.visible() || DescriptionContributors.global().hides(component)) {
                return false;
            }
            appendLine(component, viewRoot, depth, facts, options, sb);
            return true;
        });
        return sb.toString();
    }

    private static void appendLine(Component component, Component viewRoot, int depth,
                                   NodeFacts facts, DescribeOptions options, StringBuilder sb) {
        // Two spaces per depth level, e.g. depth 3 gives six spaces.
        sb.append("  ".repeat(depth));
        sb.append(component.getClass().getSimpleName());

        // id=... and ref=... are mutually exclusive: a component with an id
        // shows it; otherwise components below the view root show their
        // reference string as ref="…".
        if (facts.id() != null) {
            sb.append(" id=\"").append(facts.id()).append('"');
        } else if (viewRoot != null && component != viewRoot) {
            sb.append(" ref=\"").append(DescribeText.escape(By.refOf(component).describe())).append('"');
        }

        String label = facts.label();
        if (label != null && !label.isBlank()) {
            sb.append(" label=\"").append(DescribeText.escape(label)).append('"');
        }
        String aria = facts.ariaLabel();
        // aria is printed only when it differs from label, so a repeated accessible name does not
        // appear twice.
        if (aria != null && !aria.isBlank() && !aria.equals(label)) {
            sb.append(" aria=\"").append(DescribeText.escape(aria)).append('"');
        }
        String placeholder = facts.placeholder();
        if (placeholder != null && !placeholder.isBlank()) {
            // placeholder, helper, value and text go through quoteValue, while label, aria and ref
            // are escaped inside literal quotes.
            sb.append(" placeholder=").append(DescribeText.quoteValue(placeholder));
        }
        String helper = facts.helperText();
        if (helper != null && !helper.isBlank()) {
            sb.append(" helper=").append(DescribeText.quoteValue(helper));
        }

        Object v = facts.value();
        // Only values whose toString is empty are skipped, so false and 0 are still printed.
        if (v != null && !"".equals(v.toString())) {
            sb.append(" value=").append(DescribeText.quoteValue(v.toString()));
        }

        // Extra fragments from the registered description contributors,
        // appended to the same line.
        DescriptionContributors.global().describe(component, options)
                .forEach(fragment -> sb.append(' ').append(fragment));

        // Body text goes last. Skip it when it matches the label already
        // shown, to avoid duplication.
        String text = facts.text();
        // text is dropped only when it equals label. Text equal to aria is still printed.
        if (text != null && !text.isBlank() && (label == null || !text.equals(label))) {
            sb.append(" text=").append(DescribeText.quoteValue(text));
        }

        // Disabled is surfaced as a literal flag.
        if (!facts.enabled()) {
            sb.append(" [disabled]");
        }
        if (!facts.selectable()) {
            sb.append(" (not selectable)");
        }

        sb.append('\n');
    }

    private static boolean isDraivControl(Component component) {
        // Only an attribute value of exactly "true" marks a control, so "" or "TRUE" does not.
        return "true".equals(component.getElement().getAttribute("data-draiv-control"));
    }
}
