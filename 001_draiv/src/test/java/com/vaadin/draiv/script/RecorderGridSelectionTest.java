package com.vaadin.draiv.script;

import com.vaadin.browserless.BrowserlessApplicationContext;
import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.fixtures.RecordableGridFixtureView;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.data.selection.SingleSelectionEvent;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The recorder grid row-selection round-trip: a client row selection records as
 * {@code selectByContentMatching} with the Name-column's value ONLY — the
 * {@link com.vaadin.draiv.fixtures.RecordableGridFixtureView} carries a volatile column whose
 * text differs per view instance — and replaying that apply step reselects exactly the recorded
 * row.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class RecorderGridSelectionTest {

    @Autowired
    BrowserlessApplicationContext app;

    @Autowired
    BrowserlessUIContext ui;

    @Test
    void records_grid_selection_as_apply_step() {
        final var view = ui.navigate("rec-grid", RecordableGridFixtureView.class);
        final UI vaadinUi = ui.getUI();
        // Only interactions between start() and stop() are captured.
        final Recorder recorder = new Recorder(vaadinUi);
        recorder.start();

        clientSelect(view, "Bravo");

        final List<Step> steps = recorder.stop().steps();
        assertThat(steps).anySatisfy(s -> assertThat(s).isInstanceOfSatisfying(
                Step.Apply.class, a -> {
                    // The label comes from the grid's aria-label "Names" set in the fixture.
                    assertThat(a.label()).isEqualTo("Names");
                    assertThat(a.capability()).isEqualTo("selectable");
                    assertThat(a.operation()).isEqualTo("selectByContentMatching");
                    // Only the Name column value is recorded; the row-selector attribute excludes
                    // the Created column.
                    assertThat(a.args()).containsExactly("Bravo");
                    // the volatile "Created" column's content never reaches the recording
                    assertThat(a.args().get(0)).doesNotContain("created");
                }));
    }

    @Test
    void replayed_selection_reselects_the_recorded_row_not_the_first() {
        final var view = ui.navigate("rec-grid", RecordableGridFixtureView.class);
        final UI vaadinUi = ui.getUI();
        final Recorder recorder = new Recorder(vaadinUi);
        recorder.start();
        clientSelect(view, "Bravo");
        final var recorded = new Script("grid-sel", "", List.of(), recorder.stop().steps());

        // replay in a fresh user's window
        final var replay = app.newUser().newWindow();
        ScriptRunner.run(recorded, Map.of(), replay.getUI());

        // Bravo is the second row, so selecting it proves the content match rather than a
        // first-row default.
        assertThat(replay.findGrid(String.class).getSelected()).containsExactly("Bravo");
    }

    /** A client-driven single-select: value first (as in a real request), then the event. */
    private static void clientSelect(
            RecordableGridFixtureView view, String item) {
        view.grid.select(item);
        // Null old value means nothing was selected before; true marks the event as
        // user-originated, like a real client selection.
        ComponentUtil.fireEvent(view.grid,
                new SingleSelectionEvent<>(view.grid, view.grid.asSingleSelect(), null, true));
    }
}
