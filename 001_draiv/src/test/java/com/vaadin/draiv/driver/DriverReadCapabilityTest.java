/*
 * Checks that Driver.read works on the caps fixture whatever the component's mutability. The field
 * found by caption Name gets a value first and is then made read-only or disabled. The value
 * returned from Driver.runIn is what read produced; read's first argument is a capture name. The
 * Go button, which holds no value, must read as null rather than fail.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.component.query.By;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Reading a value does not guard on mutability: these tests lock that reads
 *  don't depend on {@code isEnabled} / {@code isReadOnly}. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class DriverReadCapabilityTest {

    @Autowired BrowserlessUIContext ui;

    @Test
    void read_returns_value_of_a_read_only_field() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        view.name.setValue("locked");
        view.name.setReadOnly(true);
        Object value = Driver.runIn(ui.getUI(), d -> d.read("n", By.caption("Name")));
        assertThat(value).isEqualTo("locked");
    }

    @Test
    void read_returns_value_of_a_disabled_field() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        view.name.setValue("off");
        // Disabling the field comes after setting its value, so the value under test is already in
        // place when the field is locked.
        view.name.setEnabled(false);
        Object value = Driver.runIn(ui.getUI(), d -> d.read("n", By.caption("Name")));
        assertThat(value).isEqualTo("off");
    }

    @Test
    void read_returns_null_for_a_non_value_component() {
        ui.navigate("caps", CapabilityFixtureView.class);
        Object value = Driver.runIn(ui.getUI(), d -> d.read("g", By.caption("Go")));
        assertThat(value).isNull();
    }
}
