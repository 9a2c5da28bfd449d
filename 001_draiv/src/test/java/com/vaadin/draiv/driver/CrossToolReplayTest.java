package com.vaadin.draiv.driver;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.DefaultSelectorResolver;
import com.vaadin.flow.component.query.Selector;
import com.vaadin.flow.component.query.SelectorResolver;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A selector built with the {@link By}/{@link Selector} vocabulary resolves through
 * the {@link DefaultSelectorResolver} to the component it targets, so a recorded
 * selector stays portable across consumers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class CrossToolReplayTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void a_commons_selector_resolves_the_same_target_any_consumer_would() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();

        // A composed By selector resolves to exactly the component it targets via the
        // DefaultSelectorResolver; a caption selector finds it too.
        SelectorResolver resolver = new DefaultSelectorResolver();
        // Type and text are combined. containsExactly below needs this to match a single component
        // in the view.
        Selector recorded = By.type(Button.class).and(By.text("Go"));

        assertThat(resolver.resolveAll(recorded, vaadinUi)).containsExactly(view.go);
        // contains rather than containsExactly: a caption lookup may also return other components
        // besides the button.
        assertThat(resolver.resolveAll(By.caption("Go"), vaadinUi)).contains(view.go);
    }
}
