/*
 * Checks that Driver.set accepts text for four field kinds and converts it to each field's value
 * type. Plain text stays text, "42" becomes the number 42.0, an ISO-format date string becomes a
 * LocalDate, and "true" becomes a checked box. All four sets run in one runIn call that returns
 * null, since nothing is needed back. The fields are then read directly.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.time.LocalDate;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Contract: per-field coercion/setting for the primitive types (text, number, date, yes/no),
 * using the {@link CapabilityFixtureView} fields for all four kinds.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class SettableContractTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void coerces_and_sets_each_field_type() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        String nameRef = By.refOf(view.name).describe();
        String amountRef = By.refOf(view.amount).describe();
        String dateRef = By.refOf(view.date).describe();
        String agreeRef = By.refOf(view.agree).describe();

        Driver.runIn(vaadinUi, d -> {
            d.set(By.ref(nameRef), "Ada");
            d.set(By.ref(amountRef), "42");
            d.set(By.ref(dateRef), "2026-06-18");
            d.set(By.ref(agreeRef), "true");
            return null;
        });

        assertThat(view.name.getValue()).isEqualTo("Ada");
        assertThat(view.amount.getValue()).isEqualTo(42.0);
        assertThat(view.date.getValue()).isEqualTo(LocalDate.of(2026, 6, 18));
        assertThat(view.agree.getValue()).isTrue();
    }
}
