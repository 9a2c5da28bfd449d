package com.vaadin.draiv.script;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Owns the recording lifecycle scoped to the current {@link UI}: start the recorder, show a
 * floating "Recording · Stop" indicator, and on stop open the save/review dialog (name,
 * description, editable per-step rows). Saves through {@link ScriptStore}.
 */
@Component
@UIScope
public class RecorderManager {

    private final ScriptStore store;

    /**
     * A non-null recorder is the only recording flag; isRecording and both guards below read it.
     */
    private Recorder recorder; // non-null while recording
    private Notification indicator;

    public RecorderManager(ScriptStore store) {
        this.store = store;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void start() {
        if (recorder != null) return; // already recording
        UI ui = UI.getCurrent();
        recorder = new Recorder(ui);
        recorder.start();
        showIndicator();
    }

    /** Stops the active recording and opens the save dialog. No-op when idle. */
    public void stopAndPromptSave() {
        if (recorder == null) return; // not recording
        Recording recording = recorder.stop();
        // Cleared before the dialog opens, so isRecording is false during review and start() can
        // begin a fresh recording.
        recorder = null;
        hideIndicator();
        openSaveDialog(recording);
    }

    private void showIndicator() {
        indicator = new Notification();
        indicator.setPosition(Notification.Position.BOTTOM_END);
        // Duration 0 keeps the notification open until hideIndicator closes it.
        indicator.setDuration(0); // persistent until stopped
        indicator.addThemeVariants(NotificationVariant.LUMO_ERROR);
        // Keep the control itself off-record.
        indicator.getElement().setAttribute("data-draiv-control", "true");

        Span label = new Span(VaadinIcon.RECORDS.create(), new Span("Recording"));
        label.getStyle()
                .set("display", "inline-flex")
                .set("align-items", "center")
                .set("gap", "0.5em");

        // The Stop button runs the same path as an external stop, which also closes this
        // notification.
        Button stop = new Button("Stop", VaadinIcon.STOP.create(),
                e -> stopAndPromptSave());
        stop.addThemeVariants(ButtonVariant.SMALL, ButtonVariant.PRIMARY);

        HorizontalLayout content = new HorizontalLayout(label, stop);
        content.setAlignItems(FlexComponent.Alignment.CENTER);
        content.setSpacing(true);
        indicator.add(content);
        indicator.open();
    }

    private void hideIndicator() {
        if (indicator != null) {
            indicator.close();
            indicator = null;
        }
    }

    /**
     * The editable per-step review dialog. Consecutive sets are collapsed first; each row can be
     * deleted. A {@link Step.Set} with resolved {@link FieldMeta} gets an "Input" checkbox which
     * reveals an editable name, type and default, prefilled from the inferred metadata. The dialog
     * is marked {@code data-draiv-control} so it stays off-record.
     */
    private void openSaveDialog(Recording recording) {
        // Sets are collapsed before rows are built, so row order and save indexes refer to the
        // collapsed steps.
        List<Step> collapsed = RecordingReview.collapseConsecutiveSets(recording.steps());
        Map<String, FieldMeta> fieldMeta = recording.fieldMeta();
        Dialog dialog = new Dialog();
        dialog.getElement().setAttribute("data-draiv-control", "true");
        dialog.setHeaderTitle("Save recording");
        dialog.setWidth("48em");

        TextField nameField = new TextField("Name");
        nameField.setHelperText("Letters, digits, underscore, hyphen.");
        nameField.setWidthFull();
        TextField descField = new TextField("Description");
        descField.setWidthFull();

        // Build each row's model up front so its Input control and its live widgets read one record
        // that survives a delete re-render — capture preserves an edit across the rebuild.
        List<Row> rows = new ArrayList<>();
        // Suggestions already handed out, so no two rows in this dialog start with the same input
        // name.
        Set<String> takenNames = new LinkedHashSet<>();
        for (Step step : collapsed) {
            // This uses the same key Recording.keyOf gives the recorder. A set without captured
            // metadata gets a plain row with no Input control.
            FieldMeta meta = step instanceof Step.Set set
                    ? fieldMeta.get(Recording.keyOf(set.id(), set.label())) : null;
            Row row = new Row(step, meta);
            if (meta != null && step instanceof Step.Set set) {
                String suggested = RecordingReview.uniqueName(meta.suggestedName(), takenNames);
                takenNames.add(suggested);
                row.suggestedName = suggested;
                row.nameValue = suggested;
                row.typeValue = meta.inferredType();
                // A null recorded value is prefilled as an empty default.
                row.defaultValue = set.value() == null ? "" : set.value();
                // No row starts as an input; the operator opts in per row.
                row.inputChecked = false;
            }
            rows.add(row);
        }

        VerticalLayout stepList = new VerticalLayout();
        stepList.setPadding(false);
        stepList.setSpacing(false);
        stepList.setWidthFull();
        stepList.getStyle().set("max-height", "24em").set("overflow-y", "auto");
        renderRows(stepList, rows);

        Button save = new Button("Save", e -> {
            String name = nameField.getValue();
            // Only a blank name is caught here. Any other rule on the name is left to
            // RecordingReview.build or the store, whose exceptions are shown below.
            if (name == null || name.isBlank()) {
                nameField.setInvalid(true);
                return;
            }
            try {
                // Every remaining row is saved; Input-ticked rows also become declared inputs.
                List<Step> surviving = new ArrayList<>();
                List<RecordingReview.InputSelection> selections = new ArrayList<>();
                for (Row row : rows) {
                    // Taken before the add, so index is this step's position in surviving. Because
                    // every row is added, that is also the row's position.
                    int index = surviving.size();
                    surviving.add(row.step);
                    // asInput is null for rows without metadata. Only ticked rows are read, so
                    // values left in hidden details fields are ignored.
                    if (row.asInput != null && Boolean.TRUE.equals(row.asInput.getValue())) {
                        // The name is trimmed and null becomes empty; its validity is judged by
                        // build.
                        String nameFieldValue = row.nameField.getValue();
                        selections.add(new RecordingReview.InputSelection(
                                index,
                                nameFieldValue == null ? "" : nameFieldValue.trim(),
                                row.typeField.getValue(),
                                row.defaultField.getValue()));
                    }
                }
                // The full fieldMeta map is passed on, including entries for rows the operator
                // deleted.
                Script script = RecordingReview.build(
                        name,
                        descField.getValue() == null ? "" : descField.getValue(),
                        surviving, selections, fieldMeta);
                store.save(script);
                dialog.close();
                Notification.show("Saved recording as '" + name + "'", 2500,
                                Notification.Position.BOTTOM_END)
                        .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
                // Return to the home route.
                UI.getCurrent().navigate("");
            } catch (RuntimeException ex) {
                // Any RuntimeException from build or save keeps the dialog open with the entered
                // values, so the operator can correct and retry.
                Notification.show(ex.getMessage(), 6000, Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.LUMO_ERROR);
            }
        });
        save.addThemeVariants(ButtonVariant.PRIMARY);
        Button discard = new Button("Discard",
                e -> dialog.close());

        dialog.add(nameField, descField, stepList);
        dialog.getFooter().add(discard, save);
        dialog.open();
    }

    /** Reads a row's live Input-control values back into its model before a re-render. */
    private void captureLiveValues(Row row) {
        // Rows without metadata have no widgets, and their model holds nothing editable.
        if (row.asInput == null) return;
        row.inputChecked = Boolean.TRUE.equals(row.asInput.getValue());
        row.nameValue = row.nameField.getValue();
        row.typeValue = row.typeField.getValue();
        row.defaultValue = row.defaultField.getValue();
    }

    /** Populates the scroll container with one deletable row per step; deleting a row re-renders. */
    private void renderRows(VerticalLayout container, List<Row> rows) {
        // Every render creates new widgets. Unsaved values survive only when captureLiveValues has
        // copied them into the Row first.
        container.removeAll();
        for (Row row : rows) {
            container.add(rowComponent(container, rows, row));
        }
    }

    private com.vaadin.flow.component.Component rowComponent(VerticalLayout container, List<Row> rows, Row row) {
        HorizontalLayout header = new HorizontalLayout();
        header.setAlignItems(FlexComponent.Alignment.CENTER);
        header.setWidthFull();

        Button delete = new Button(VaadinIcon.CLOSE_SMALL.create(),
                e -> {
                    // Drop this row only; rebuild the rest from the live field values so a remaining
                    // row's Input inputs survive the re-render instead of resetting to inferred.
                    rows.forEach(this::captureLiveValues);
                    // Row doesn't override equals, so this removes exactly this row instance even
                    // when two rows hold equal steps.
                    rows.remove(row);
                    renderRows(container, rows);
                });
        delete.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL, ButtonVariant.ERROR);

        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setPadding(false);
        wrapper.setSpacing(false);
        wrapper.setWidthFull();

        if (row.step instanceof Step.Set set && row.meta != null) {
            // Each render replaces the Row's widget references. Save and captureLiveValues
            // therefore always read the widgets now on screen.
            row.asInput = new Checkbox("Input");
            Span label = new Span("set " + selectorOf(set.id(), set.label()) + " = " + set.value());
            header.add(row.asInput, label, delete);
            header.setFlexGrow(1, label);

            row.nameField = new TextField("Name");
            // The model may hold null after a capture, so it is normalized to empty before it
            // reaches the field.
            row.nameField.setValue(row.nameValue == null ? "" : row.nameValue);
            row.typeField = new Select<>();
            row.typeField.setLabel("Type");
            row.typeField.setItems(Input.InputType.values());
            row.typeField.setValue(row.typeValue);
            row.defaultField = new TextField("Default");
            row.defaultField.setValue(row.defaultValue == null ? "" : row.defaultValue);

            HorizontalLayout details = new HorizontalLayout(row.nameField, row.typeField, row.defaultField);
            // Visibility is set directly because the listener below is added only after the
            // initial setValue and so doesn't fire for it.
            details.setVisible(row.inputChecked);
            row.asInput.setValue(row.inputChecked);
            // Unticking only hides the details; their values stay and come back when ticked again.
            row.asInput.addValueChangeListener(e ->
                    details.setVisible(e.getValue()));
            wrapper.add(header, details);
        } else {
            Span label = new Span(previewOf(row.step));
            label.getStyle().set("color", "var(--lumo-secondary-text-color)");
            header.add(label, delete);
            header.setFlexGrow(1, label);
            wrapper.add(header);
        }
        return wrapper;
    }

    /** Per-render model of one review row, so its Input state survives a delete re-render. */
    private static final class Row {
        final Step step;
        final FieldMeta meta;
        String suggestedName;
        boolean inputChecked;
        String nameValue;
        Input.InputType typeValue;
        String defaultValue;
        // Live Input-control widgets for rows with field metadata; null otherwise.
        Checkbox asInput;
        TextField nameField;
        Select<Input.InputType> typeField;
        TextField defaultField;

        Row(Step step, FieldMeta meta) {
            this.step = step;
            this.meta = meta;
        }
    }

    /**
     * The switch has no default, so it must cover every Step type; adding a type breaks
     * compilation here until a preview is given.
     */
    private static String previewOf(Step step) {
        return switch (step) {
            case Step.Navigate navigate -> "navigate \"" + navigate.to() + "\"";
            case Step.Set set -> "set " + selectorOf(set.id(), set.label()) + " = " + set.value();
            case Step.Click click -> "click " + selectorOf(click.id(), click.label());
            case Step.Read read -> "read " + selectorOf(read.id(), read.label()) + " as " + read.name();
            case Step.Assist assist -> "assist \"" + assist.goal() + "\"";
            case Step.Apply apply ->
                    "apply " + selectorOf(apply.id(), apply.label()) + " ." + apply.capability() + "#" + apply.operation();
        };
    }

    /** The display form of a step's locator: a stable id wins, else the quoted label, else '?'. */
    private static String selectorOf(String id, String label) {
        // A blank id counts as absent, the same rule Recording.keyOf uses for metadata keys.
        if (id != null && !id.isBlank()) return "#" + id;
        if (label != null && !label.isBlank()) return "\"" + label + "\"";
        return "?";
    }
}
