/*
 * Checks the fallback order SelectorBuilder.stableSelectorFor uses to name a component. Each test
 * gives a detached component one or more identifying properties and asserts which one lands in the
 * returned Built. An id is reported alone with a null label, every other source fills label, and a
 * component with none gives an empty Optional.
 */
package com.vaadin.draiv.driver;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;

/**
 * Unit coverage for {@link SelectorBuilder}'s selector synthesis (id → aria-label → visible label →
 * placeholder → button text → unresolvable). Probes are plain, detached components constructed
 * in-memory; no Spring context is needed.
 */
class SelectorBuilderTest {

    @Test
    void id_wins_over_everything() {
        // All four sources are set, so only precedence decides the result.
        TextField f = new TextField("My label");
        f.setAriaLabel("Aria");
        f.setPlaceholder("Type");
        f.setId("my-id");

        SelectorBuilder.Built b = SelectorBuilder.stableSelectorFor(f).orElseThrow();
        assertThat(b.id()).isEqualTo("my-id");
        assertThat(b.label()).isNull();
    }

    @Test
    void aria_label_preferred_over_label() {
        TextField f = new TextField("My label");
        // Both a label and an aria-label are set; the aria-label wins and no id is reported.
        f.setAriaLabel("Aria label");

        SelectorBuilder.Built b = SelectorBuilder.stableSelectorFor(f).orElseThrow();
        assertThat(b.id()).isNull();
        assertThat(b.label()).isEqualTo("Aria label");
    }

    @Test
    void label_used_when_no_id_or_aria() {
        TextField f = new TextField("Task description");

        SelectorBuilder.Built b = SelectorBuilder.stableSelectorFor(f).orElseThrow();
        assertThat(b.label()).isEqualTo("Task description");
    }

    @Test
    void placeholder_used_when_no_label() {
        // The no-arg constructor leaves the label unset, so the placeholder is the first source
        // found.
        TextField f = new TextField();
        f.setPlaceholder("Type here");

        SelectorBuilder.Built b = SelectorBuilder.stableSelectorFor(f).orElseThrow();
        assertThat(b.label()).isEqualTo("Type here");
    }

    @Test
    void button_text_used_when_nothing_else() {
        Button btn = new Button("Create");

        SelectorBuilder.Built b = SelectorBuilder.stableSelectorFor(btn).orElseThrow();
        assertThat(b.label()).isEqualTo("Create");
    }

    @Test
    void empty_when_unidentifiable() {
        // A TextField with nothing set offers no source at all.
        assertThat(SelectorBuilder.stableSelectorFor(new TextField())).isEmpty();
    }

    @Test
    void empty_button_text_is_not_used() {
        // Empty button text must not be used as a label.
        assertThat(SelectorBuilder.stableSelectorFor(new Button())).isEmpty();
    }

    @Test
    void grid_with_aria_label_attribute_resolves_by_label() {
        // An aria-label set as a raw element attribute resolves as the label.
        Grid<String> grid = new Grid<>();
        // Set directly on the element rather than through a component setter, so this shows the
        // attribute itself is read.
        grid.getElement().setAttribute("aria-label", "Tasks");

        SelectorBuilder.Built b = SelectorBuilder.stableSelectorFor(grid).orElseThrow();
        assertThat(b.id()).isNull();
        assertThat(b.label()).isEqualTo("Tasks");
    }
}
