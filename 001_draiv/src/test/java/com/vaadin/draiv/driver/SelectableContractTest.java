/*
 * Checks that Driver.select chooses an option by its content and returns the resulting value for
 * six selection components of the fixture view. Further tests check that content matching is exact
 * and that Driver.options lists a component's choices. Every test navigates to "caps", addresses
 * its component by a described ref string, and makes its driver calls through Driver.runIn on the
 * Vaadin UI.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Contract: selection by content. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class SelectableContractTest {

    @Autowired
    BrowserlessUIContext ui;

    record Case(String name, Function<CapabilityFixtureView, Component> pick,
                String query, Object expected) {
        @Override
        public String toString() { return name; }
    }

    /**
     * Query and expected value are the same for single-select components; the CheckboxGroup yields
     * a one-element list, and the Grid yields the whole matching row record, found by the text
     * "beta" even though the row also holds the number 2.
     */
    static Stream<Case> cases() {
        return Stream.of(
                new Case("ListBox", v -> v.listBox, "Green", "Green"),
                new Case("Select", v -> v.select, "Two", "Two"),
                new Case("ComboBox", v -> v.combo, "Banana", "Banana"),
                new Case("RadioButtonGroup", v -> v.radio, "Y", "Y"),
                new Case("CheckboxGroup", v -> v.checkboxGroup, "Dog", List.of("Dog")),
                new Case("Grid", v -> v.grid, "beta", new CapabilityFixtureView.Row("beta", 2))
        );
    }

    @ParameterizedTest(name = "select by content: {0}")
    @MethodSource("cases")
    void select_by_content(Case c) {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String ref = By.refOf(c.pick().apply(view)).describe();

        Object selected = Driver.runIn(vaadinUi, d -> d.select(By.ref(ref), c.query()));

        assertThat(selected).isEqualTo(c.expected());
    }

    @Test
    void option_selection_through_driver_is_exact_not_substring() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String ref = By.refOf(view.combo).describe();

        // setItems runs inside the lambda, before select, so the new items are in place when the
        // driver resolves the ref. "Item 10" comes first and contains "Item 1", so a prefix or
        // contains match would return it; getting "Item 1" back shows the match covers the whole
        // text.
        Object selected = Driver.runIn(vaadinUi, d -> {
            view.combo.setItems("Item 10", "Item 1");
            return d.select(By.ref(ref), "Item 1");
        });

        assertThat(selected).isEqualTo("Item 1");
    }

    @Test
    void options_lists_choices_for_a_listbox() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String ref = By.refOf(view.listBox).describe();

        @SuppressWarnings("unchecked")
        List<String> options = Driver.runIn(vaadinUi, d -> (List<String>) d.options(By.ref(ref), null, 0, 20));

        // the fixture ListBox holds Red, Green, Blue
        assertThat(options).containsExactly("Red", "Green", "Blue");
    }
}
