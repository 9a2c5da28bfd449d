package com.vaadin.draiv.driver;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Contract tests for {@link Driver#click}: a click on a Button and on a
 * non-Button {@link com.vaadin.flow.component.ClickNotifier} both reach the
 * component's click listener.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class ActivatableContractTest {

    @Autowired
    BrowserlessUIContext ui;

    // ---------------------------------------------------------------------
    // Baseline: a click on a Button increments its handler.
    // ---------------------------------------------------------------------
    @Test
    void clicks_a_button() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        // The ref is turned into its string form here. The driver then finds the component through
        // By.ref resolution, not through the Java reference.
        String ref = By.refOf(view.go).describe();

        // runIn takes a value-returning function. click has no result, so the lambda returns null.
        Driver.runIn(vaadinUi, d -> {
            d.click(By.ref(ref));
            return null;
        });

        // Exactly 1: a single click must reach the listener once, not twice.
        assertThat(view.goClicks).isEqualTo(1);
    }

    // ---------------------------------------------------------------------
    // A click on a non-Button ClickNotifier fires its click listener.
    // ---------------------------------------------------------------------
    @Test
    void clicks_a_non_button_clicknotifier() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        // view.clickable is not a Button, so this passes only if click works through ClickNotifier
        // rather than Button-specific handling.
        String ref = By.refOf(view.clickable).describe();

        Driver.runIn(vaadinUi, d -> {
            d.click(By.ref(ref));
            return null;
        });

        assertThat(view.spanClicks).isEqualTo(1);
    }
}
