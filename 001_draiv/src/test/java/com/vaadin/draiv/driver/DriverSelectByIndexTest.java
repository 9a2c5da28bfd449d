/*
 * Checks that Driver.selectByIndex, run through Driver.runIn on the navigated "caps" fixture view,
 * picks the option at the given position and returns the selection in the form the component
 * reports it. That form is a plain item, a grid row record or a one-element list for a
 * multi-select group. Each test navigates afresh, turns the target into a text ref with
 * By.refOf(...).describe(), and resolves it again with By.ref inside the driver call. Other tests
 * cover the SET entry in the UI's InteractionLog and the two failure kinds.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class DriverSelectByIndexTest {

    @Autowired
    BrowserlessUIContext ui;

    /**
     * One parameter row: name labels the run through toString, pick takes the component from the
     * fresh view, and expected is compared by equals with what selectByIndex returns.
     */
    record Case(String name, Function<CapabilityFixtureView, Component> pick, int index, Object expected) {
        @Override
        public String toString() { return name; }
    }

    /**
     * Every row uses index 1, so each expectation is the fixture option at that position; the
     * CheckboxGroup row expects a List because the driver reports the group's selection as a list.
     */
    static Stream<Case> cases() {
        return Stream.of(
                new Case("ComboBox", v -> v.combo, 1, "Banana"),
                new Case("Grid", v -> v.grid, 1, new CapabilityFixtureView.Row("beta", 2)),
                new Case("CheckboxGroup", v -> v.checkboxGroup, 1, List.of("Dog"))
        );
    }

    @ParameterizedTest(name = "select by index: {0}")
    @MethodSource("cases")
    void select_by_index(Case c) {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        // The component is addressed by its described ref string rather than by the Java object.
        String ref = By.refOf(c.pick().apply(view)).describe();

        // runIn hands back whatever the lambda returns, so selected is selectByIndex's result.
        Object selected = Driver.runIn(vaadinUi, d -> d.selectByIndex(By.ref(ref), c.index()));

        assertThat(selected).isEqualTo(c.expected());
    }

    @Test
    void emits_a_set_interaction() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String ref = By.refOf(view.combo).describe();

        Driver.runIn(vaadinUi, d -> d.selectByIndex(By.ref(ref), 1));

        // anyMatch scans the whole snapshot, so the check passes however many other interactions
        // are logged, as long as one has kind SET.
        assertThat(InteractionLog.of(vaadinUi).snapshot().stream()
                .anyMatch(i -> i.kind() == InteractionKind.SET))
                .as("selectByIndex should emit a SET interaction").isTrue();
    }

    @Test
    void not_index_selectable_throws_driver_exception() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String ref = By.refOf(view.name).describe(); // not index-selectable
        assertThatThrownBy(() -> Driver.runIn(vaadinUi, d -> d.selectByIndex(By.ref(ref), 0)))
                .isInstanceOf(DriverException.class);
    }

    @Test
    void out_of_range_index_throws_illegal_argument() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String ref = By.refOf(view.combo).describe();
        // 99 is far past the fixture combo's options; this raises IllegalArgumentException, a
        // different type from the DriverException for a component that cannot be index-selected at
        // all.
        assertThatThrownBy(() -> Driver.runIn(vaadinUi, d -> d.selectByIndex(By.ref(ref), 99)))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
