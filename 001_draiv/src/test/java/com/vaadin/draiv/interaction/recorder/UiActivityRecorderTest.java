/*
 * Checks that the recorder attached to each UI logs an edit made through the client-side
 * automation API under Actor.user(). It also checks that a set made through Driver.runIn does not
 * show up in that log as the user's own edit.
 */
package com.vaadin.draiv.interaction.recorder;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.interaction.Actor;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.interaction.InteractionLog;
import com.vaadin.flow.automation.Automation;
import com.vaadin.flow.automation.Settable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/** The per-UI activity recorder logs the user's own edits, and not what a driver does. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class UiActivityRecorderTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void logs_a_user_edit_but_not_a_driven_one() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();

        // A client-side edit with no actor driving the UI is the user's own.
        Automation.in(vaadinUi).of(view.name).as(Settable.class).set("typed by hand");
        // This set happens inside runIn, while an actor drives the UI, so it must not be logged as
        // the user's.
        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Amount"), "5");
            return null;
        });

        // The snapshot is filtered to SET entries before both checks.
        var sets = InteractionLog.of(vaadinUi).snapshot().stream()
                .filter(i -> i.kind() == InteractionKind.SET).toList();
        assertThat(sets).anyMatch(i -> i.actor().equals(Actor.user()) && "typed by hand".equals(i.after()));
        // Only user-attributed entries are ruled out here; an entry for the Amount set may still
        // be in the log under another actor.
        assertThat(sets).noneMatch(i -> i.actor().equals(Actor.user()) && "Amount".equals(i.target()));
    }
}
