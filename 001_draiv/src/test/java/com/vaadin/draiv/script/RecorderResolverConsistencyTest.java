package com.vaadin.draiv.script;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.fixtures.SlotFixtureView;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.AbstractFieldSupport;
import com.vaadin.flow.component.query.By;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The recorder/resolver contract: a client change on a component the replay's resolver can
 * reach must record — including an input nested in a Card header slot and one attached as a
 * virtual child of the view's element.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class RecorderResolverConsistencyTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void records_only_interactions_replay_can_resolve() {
        final var view = ui.navigate("slotfix", SlotFixtureView.class);
        final UI vaadinUi = ui.getUI();
        final Recorder recorder = new Recorder(vaadinUi);
        recorder.start();

        // A change made through the driver by caption, the path replay itself uses; the lambda
        // returns null only because it must return a value.
        Driver.runIn(vaadinUi, d -> { // a resolver-reachable capture
            d.set(By.caption("Normal"), "kept");
            return null;
        });
        // These two bypass the driver, so they record only if the recorder reaches slot-nested and
        // virtual-child fields.
        setFromClient(view.inHeader, "also-kept"); // nested in a Card header slot
        setFromClient(view.virtualField, "kept-virtual"); // virtual child of the view's element

        final List<Step> steps = recorder.stop().steps();
        final List<Step.Set> sets = steps.stream()
                .filter(s -> s instanceof Step.Set)
                .map(s -> (Step.Set) s)
                .toList();
        // Only Set steps are counted; any other step types are ignored.
        assertThat(sets).hasSize(3); // all three: the slot-nested and virtual-child inputs included
        assertThat(sets).extracting(Step.Set::value)
                .containsExactlyInAnyOrder("kept", "also-kept", "kept-virtual");
    }

    /** Simulates a client edit through the field's {@code AbstractFieldSupport}. */
    private static void setFromClient(AbstractField field, Object value) {
        try {
            // Reaches Flow's private fieldSupport and setValue(Object, boolean, boolean) by
            // reflection; if those members change, every call fails with IllegalStateException.
            final Field fsField = AbstractField.class.getDeclaredField("fieldSupport");
            fsField.setAccessible(true);
            final Object fieldSupport = fsField.get(field);
            final Method m = AbstractFieldSupport.class
                    .getDeclaredMethod("setValue", Object.class, boolean.class, boolean.class);
            m.setAccessible(true);
            // The final true marks the change as coming from the client, so the value-change event
            // reports it as client-originated.
            m.invoke(fieldSupport, value, false, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
