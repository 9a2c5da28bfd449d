/*
 * Drives Driver.apply through a browserless Spring Boot UI context. Each test first navigates to
 * the caps route to get a CapabilityFixtureView and computes a ref string for one of its
 * components. Inside Driver.runIn, it finds that component by ref and applies a capability verb
 * with arguments and an optional capture name. Afterwards it checks the returned ActOutcome, the
 * fixture's component state, and the InteractionLog snapshot of the same UI. Navigation must come
 * first, because the ref is built from a component of the navigated view.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.interaction.Interaction;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.flow.automation.ActOutcome;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.util.List;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Tests for capability-dispatching {@code Driver.apply}: it resolves the
 *  target component, dispatches the named verb on it, and records the verb's
 *  interaction-log entries. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class DriverApplyTest {

    /**
     * navigate, getUI and the InteractionLog lookups all go through this one context, so the log
     * being checked belongs to the UI that was driven.
     */
    @Autowired BrowserlessUIContext ui;

    /**
     * The view argument is unused; the ref comes from By.refOf on the component alone and is
     * resolved again by d.find(By.ref(r)) inside runIn.
     */
    private String ref(CapabilityFixtureView v, Component c) {
        return By.refOf(c).describe();
    }

    @Test
    void settable_set_drives_field_and_emits_SET() {
        CapabilityFixtureView v = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String r = ref(v, v.name);
        // apply takes the found component, the capability name, the verb name, the verb's
        // arguments and a capture name, which is null here.
        ActOutcome out = Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(r)), "settable", "set", List.of("hi"), null));
        assertThat(out.ok()).isTrue();
        assertThat(v.name.getValue()).isEqualTo("hi");
        // The SET entry names the field by its label, Name, and records the new value as after.
        assertThat(InteractionLog.of(vaadinUi).snapshot()).anyMatch(
                i -> i.kind() == InteractionKind.SET
                        && "Name".equals(i.target()) && "hi".equals(i.after()));
    }

    @Test
    void activatable_activate_clicks_and_emits_CLICK() {
        CapabilityFixtureView v = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String r = ref(v, v.go);
        Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(r)), "activatable", "activate", List.of(), null));
        // A single activate must produce exactly one click on the fixture's counter.
        assertThat(v.goClicks).isEqualTo(1);
        assertThat(InteractionLog.of(vaadinUi).snapshot()).anyMatch(
                i -> i.kind() == InteractionKind.CLICK && "Go".equals(i.target()));
    }

    @Test
    void selectable_selectByContent_drives_but_emits_nothing() {
        CapabilityFixtureView v = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String r = ref(v, v.combo);
        Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(r)), "selectable", "selectByContent", List.of("Banana"), null));
        assertThat(v.combo.getValue()).isEqualTo("Banana");
        // selectByContent drives the value without an interaction-log
        // record; only set() narrates.
        assertThat(InteractionLog.of(vaadinUi).snapshot()).noneMatch(
                i -> i.kind() == InteractionKind.SET
                        || i.kind() == InteractionKind.CLICK
                        || i.kind() == InteractionKind.READ);
    }

    @Test
    void settable_set_on_multiselect_overrides_selection() {
        // On a multi-select, set replaces the entire selection with the
        // given single item.
        CapabilityFixtureView v = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        // Cat is preselected, so containsExactly("Dog") can only pass if set replaced the
        // selection; an additive set would leave both values.
        v.checkboxGroup.setValue(Set.of("Cat"));
        String r = ref(v, v.checkboxGroup);
        ActOutcome out = Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(r)), "settable", "set", List.of("Dog"), null));
        assertThat(out.ok()).isTrue();
        assertThat(v.checkboxGroup.getValue()).containsExactly("Dog");
    }

    @Test
    void capture_name_on_read_emits_READ_under_that_name() {
        CapabilityFixtureView v = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        v.name.setValue("captured");
        String r = ref(v, v.name);
        // The capture name myread becomes the READ entry's target in place of the label, and the
        // read value is both the outcome's result and the entry's after.
        ActOutcome out = Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(r)), "readable", "value", List.of(), "myread"));
        assertThat(out.result()).isEqualTo("captured");
        Interaction read = InteractionLog.of(vaadinUi).snapshot().stream()
                .filter(i -> i.kind() == InteractionKind.READ).findFirst().orElseThrow();
        assertThat(read.target()).isEqualTo("myread");
        assertThat(read.after()).isEqualTo("captured");
    }

    @Test
    void unknown_capability_returns_failed_outcome() {
        CapabilityFixtureView v = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String r = ref(v, v.name);
        ActOutcome out = Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(r)), "bogus", "nope", List.of(), null));
        // An unknown capability and verb come back as a failed outcome from runIn, not as a thrown
        // exception.
        assertThat(out.ok()).isFalse();
    }
}
