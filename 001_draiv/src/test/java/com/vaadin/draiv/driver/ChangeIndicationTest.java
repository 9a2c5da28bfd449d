package com.vaadin.draiv.driver;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.automation.ActOutcome;
import com.vaadin.flow.automation.indication.ChangeIndication;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * {@link Driver} honoring a configured {@link ChangeIndication}: an automated write
 * decorates the component, a manual edit clears a sticky decoration, and read
 * operations do not touch it.
 *
 * <p>The decoration is observed directly on the fixture field's element class list
 * ({@code automation-changed} for sticky, {@code automation-changed-flash} for flash).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class ChangeIndicationTest {

    @Autowired
    BrowserlessUIContext ui;

    private CapabilityFixtureView view;
    private UI vaadinUi;

    /**
     * view and vaadinUi are reassigned per test. The style is set after navigation and before any
     * automated write, so the first write already sees it.
     */
    private void openWith(ChangeIndication.IndicationStyle style) {
        view = ui.navigate("caps", CapabilityFixtureView.class);
        vaadinUi = ui.getUI();
        ChangeIndication.setStyle(vaadinUi, style);
    }

    private void applySet(String value) {
        // Sets the fixture's name field through the "settable" capability.
        String ref = By.refOf(view.name).describe();
        ActOutcome out = Driver.runIn(vaadinUi,
                d -> d.apply(d.find(By.ref(ref)), "settable", "set", List.of(value), null));
        // Checking ok here keeps a missing decoration later from being caused by a failed set.
        assertThat(out.ok()).isTrue();
    }

    private boolean hasChangedClass() {
        // Only the sticky class is checked. The flash test reads the class list itself.
        return view.name.getElement().getClassList().contains("automation-changed");
    }

    /** Default off: automated manipulation adds no decoration. */
    @Test
    void off_by_default_no_class_is_added() {
        // Fresh UI without ever calling setStyle.
        view = ui.navigate("caps", CapabilityFixtureView.class);
        vaadinUi = ui.getUI();

        applySet("hello");

        // isEmpty requires the fixture field to start with no classes at all, not just without the
        // automation ones.
        assertThat(view.name.getElement().getClassList()).isEmpty();
    }

    /** Sticky: automated set marks; a manual edit clears it. */
    @Test
    void sticky_marks_the_set_field_and_a_manual_edit_clears_it() {
        openWith(ChangeIndication.IndicationStyle.STICKY);

        applySet("by automation");
        assertThat(hasChangedClass())
                .as("marked after automated set").isTrue();

        // The user now edits the field by hand — the indication clears itself.
        view.name.setValue("edited by hand");
        assertThat(hasChangedClass())
                .as("cleared by the manual edit").isFalse();

        // A second manual edit leaves the mark cleared; it does not toggle the class back on.
        view.name.setValue("edited again");
        assertThat(hasChangedClass()).isFalse();
    }

    /** Sticky survives a repeated automated write (a write is not a user edit). */
    @Test
    void sticky_survives_a_repeated_automated_write() {
        openWith(ChangeIndication.IndicationStyle.STICKY);

        applySet("first");
        applySet("second");
        assertThat(hasChangedClass())
                .as("still marked after the second automated set").isTrue();

        view.name.setValue("manual");
        assertThat(hasChangedClass())
                .as("manual edit still clears").isFalse();
    }

    /** Flash: automated manipulation adds the flash class instead of the sticky one. */
    @Test
    void flash_adds_the_animation_class() {
        openWith(ChangeIndication.IndicationStyle.FLASH);

        applySet("hello");

        assertThat(view.name.getElement().getClassList())
                .contains("automation-changed-flash")
                .doesNotContain("automation-changed");
    }

    /** A read operation must not decorate the component. */
    @Test
    void read_operations_do_not_mark() {
        openWith(ChangeIndication.IndicationStyle.STICKY);
        // A manual edit clears any mark, so the field is unmarked before the read. A class found
        // afterwards can only have come from the read.
        view.name.setValue("preset");

        String ref = By.refOf(view.name).describe();
        // The "readable" capability's "value" operation takes no arguments, hence the empty list.
        Driver.runIn(vaadinUi, d -> d.apply(d.find(By.ref(ref)), "readable", "value", List.of(), null));

        assertThat(hasChangedClass()).isFalse();
    }
}
