/*
 * Checks Lookup.gridRows and Lookup.listOptions through Driver.runIn on browserless fixture views.
 * A grid of beans gives its rows as property maps along with counts, a grid of strings gives the
 * strings themselves, and a ref that names no component fails.
 */
package com.vaadin.draiv.driver;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.fixtures.RecordableGridFixtureView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Lookup by ref: a grid's rows paged and filtered, an unknown ref refused. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class LookupTest {

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void grid_rows_are_filtered_by_their_json_and_an_unknown_ref_fails() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        UI vaadinUi = ui.getUI();
        // The grid's ref in its text form, which gridRows takes back.
        String ref = By.refOf(view.grid).describe();

        // The filter BETA matches the row labelled beta, so matching ignores case; 0 and 20 page
        // the result.
        Map<String, Object> rows = Driver.runIn(vaadinUi, d -> Lookup.gridRows(d.ui(), ref, "BETA", 0, 20));

        // Columns carry the header captions, while each row map is keyed by property name, as
        // label and number.
        assertThat(rows.get("columns")).isEqualTo(List.of("Label", "Number"));
        // totalCount counts all three items, while matchedCount counts only the one that passes
        // the filter.
        assertThat(rows.get("totalCount")).isEqualTo(3);
        assertThat(rows.get("matchedCount")).isEqualTo(1);
        assertThat(rows.get("rows")).isEqualTo(List.of(Map.of("label", "beta", "number", 2)));
        // Nowhere[3] names no component on the screen; the failure comes out as DriverException
        // with the ref in its message.
        assertThatThrownBy(() -> Driver.runIn(vaadinUi, d -> Lookup.listOptions(d.ui(), "Nowhere[3]", null, 0, 20)))
                .isInstanceOf(DriverException.class)
                .hasMessage("Unknown ref: Nowhere[3]");
    }

    @Test
    void a_grid_of_plain_strings_gives_the_strings_as_rows() {
        RecordableGridFixtureView view = ui.navigate("rec-grid", RecordableGridFixtureView.class);
        String ref = By.refOf(view.grid).describe();

        Map<String, Object> rows = Driver.runIn(ui.getUI(), d -> Lookup.gridRows(d.ui(), ref, "BRA", 0, 20));

        // BRA matches Bravo, and string items come back as they are, not wrapped in maps.
        assertThat(rows.get("rows")).isEqualTo(List.of("Bravo"));
    }
}
