/*
 * Checks that Lookup.listOptions reports a multi-select combo box's options by the text its item
 * label generator produces, and filters by that text. A combo over a local enum is added to the
 * navigated fixture view at runtime and addressed by its described ref. The returned map is read
 * for its "items" list and its "matchedCount".
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.query.By;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class LookupListOptionsLabelTest {

    @Autowired
    BrowserlessUIContext ui;

    /**
     * Each constant's label differs from its name, so a hit on "poor" could only come from the
     * enum name.
     */
    enum Grade {
        GOOD("Creditworthy"), MEDIUM("Limited"), POOR("At risk");
        private final String label;
        Grade(String label) { this.label = label; }
        String getLabel() { return label; }
    }

    @Test
    void list_options_returns_and_filters_by_displayed_label() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();

        MultiSelectComboBox<Grade> combo = new MultiSelectComboBox<>();
        combo.setItems(Grade.values());
        combo.setItemLabelGenerator(Grade::getLabel);
        // Added to the live view before its ref is taken and looked up.
        view.add(combo);
        String ref = By.refOf(combo).describe();

        // returns the actual displayed labels, in order
        Map<String, Object> all = Driver.runIn(vaadinUi,
                d -> Lookup.listOptions(d.ui(), ref, null, 0, 20));
        // With a null query all three labels come back, in enum declaration order.
        assertThat((List<Object>) all.get("items")).containsExactly("Creditworthy", "Limited", "At risk");

        // query filters by the displayed label
        Map<String, Object> risk = Driver.runIn(vaadinUi,
                d -> Lookup.listOptions(d.ui(), ref, "risk", 0, 20));
        assertThat((List<Object>) risk.get("items")).containsExactly("At risk");
        // "risk" is part of "At risk" only, so one match; this filter accepts a substring, unlike
        // driver selection.
        assertThat(risk.get("matchedCount")).isEqualTo(1);

        Map<String, Object> poor = Driver.runIn(vaadinUi,
                d -> Lookup.listOptions(d.ui(), ref, "poor", 0, 20));
        assertThat(poor.get("matchedCount")).isEqualTo(0); // the enum name never matches; only the label
    }
}
