/*
 * Shows a task form and grid over the shared Tasks bean, plus the assistant's goal bar and
 * one-click action, a Record/Stop button and a control that runs a saved script headless. Creating
 * a task validates the description, adds a Task and reloads the grid from Tasks.all(). The grid is
 * reloaded the same way when a macro run completes, since that run works through a view of its
 * own. The script picker follows the ScriptStore's change events only while this view is attached.
 */
package com.vaadin.draiv.example;

import com.vaadin.draiv.ai.ui.AiActionButton;
import com.vaadin.draiv.ai.ui.AiGoalBar;
import com.vaadin.draiv.ai.ui.UiAssistant;
import com.vaadin.draiv.headless.MacroJob;
import com.vaadin.draiv.headless.MacroJobRunner;
import com.vaadin.draiv.headless.RunAsPrincipal;
import com.vaadin.draiv.headless.RunRecord;
import com.vaadin.draiv.script.RecorderManager;
import com.vaadin.draiv.script.ScriptStore;
import com.vaadin.draiv.session.DemoPrincipal;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteAlias;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

/**
 * The tasks view: a form and a grid that code, an MCP client or the assistant can drive, with the
 * assistant controls, a Record/Stop control and a button that runs a saved script headless.
 */
@Route("tasks")
@RouteAlias("")
@PageTitle("draiv example")
public class TasksView extends VerticalLayout {

    private final Tasks tasks;
    private final TextField description = new TextField();
    private final DatePicker dueDate = new DatePicker();
    private final Grid<Tasks.Task> grid = new Grid<>();

    public TasksView(Tasks tasks, UiAssistant assistant, RecorderManager recorder, MacroJobRunner macros,
            ScriptStore scripts) {
        this.tasks = tasks;
        // Script steps find fields by label, as in a step that sets "Task description". Changing
        // an aria label or the "Create" caption breaks saved scripts that use the old one.
        description.setAriaLabel("Task description");
        description.setPlaceholder("What do you want to do?");
        dueDate.setAriaLabel("Due date");
        dueDate.setPlaceholder("Due date");
        Button create = new Button("Create", e -> create());
        HorizontalLayout form = new HorizontalLayout(description, dueDate, create);
        form.setAlignItems(FlexComponent.Alignment.END);

        grid.addColumn(Tasks.Task::description).setHeader("Description");
        // A null due date shows as "Never"; any other date shows as LocalDate's ISO text,
        // yyyy-MM-dd.
        grid.addColumn(t -> Optional.ofNullable(t.dueDate()).map(LocalDate::toString).orElse("Never"))
                .setHeader("Due date");
        grid.setAriaLabel("Tasks");
        // The grid gets a copy from Tasks.all(), so tasks added elsewhere appear only after
        // another setItems call.
        grid.setItems(tasks.all());

        AiGoalBar goalBar = new AiGoalBar(assistant, "%s");
        // The due date is one day after the date on which the supplier runs, so the prompt is
        // built fresh on each call instead of once at construction.
        AiActionButton plan = new AiActionButton(assistant, "Add a demo task",
                () -> "Create a task 'Water the plants' due " + LocalDate.now().plusDays(1) + ".");

        add(new H2("Tasks"), form, grid, goalBar, plan, recordControl(recorder), macroControl(macros, scripts));
    }

    private void create() {
        // A description that is empty or only whitespace marks the field invalid and adds nothing.
        if (description.getValue().isBlank()) {
            description.setInvalid(true);
            description.setErrorMessage("Description is required");
            return;
        }
        tasks.add(new Tasks.Task(description.getValue(), dueDate.getValue()));
        grid.setItems(tasks.all());
        // Both fields are cleared only after a successful add, so a refused create keeps what was
        // typed.
        description.clear();
        dueDate.clear();
    }

    /** Record starts recording what happens in this tab; Stop opens the review and save dialog. */
    private Button recordControl(RecorderManager recorder) {
        Button record = new Button("Record");
        record.addClickListener(e -> {
            if (recorder.isRecording()) {
                recorder.stopAndPromptSave();
            } else {
                recorder.start();
            }
            // The caption is read back from the recorder after the toggle rather than flipped
            // locally, so it always matches the recorder's actual state.
            record.setText(recorder.isRecording() ? "Stop" : "Record");
        });
        record.getElement().setAttribute("data-draiv-control", "true");
        return record;
    }

    /** Runs a saved script in a headless session of its own and shows the run's status. */
    private HorizontalLayout macroControl(MacroJobRunner macros, ScriptStore scripts) {
        Select<String> script = new Select<>();
        script.setLabel("Saved script");
        script.setItems(scripts.list());
        // The view hears of saved scripts only while it is attached: a closed tab or a finished macro run's
        // headless UI leaves no listener behind.
        Runnable refresh = () -> getUI().ifPresent(ui -> ui.access(() -> script.setItems(scripts.list())));
        // The same refresh instance is added on attach and removed on detach, so removal depends
        // on passing that identical Runnable both times.
        addAttachListener(e -> scripts.addChangeListener(refresh));
        addDetachListener(e -> scripts.removeChangeListener(refresh));
        Span status = new Span();
        Button run = new Button("Run macro", e -> {
            if (script.getValue() == null) {
                status.setText("Pick a saved script first.");
                return;
            }
            // The UI is captured on the click's request thread, because the completion callback
            // below may run on another thread where UI.getCurrent() is not set.
            UI ui = UI.getCurrent();
            status.setText("Running " + script.getValue() + "…");
            // Runs with no inputs (Map.of()) as the named demo user, marked as a manually
            // triggered run.
            macros.submit(new MacroJob(script.getValue(), Map.of(), RunAsPrincipal.namedUser(DemoPrincipal.ID)),
                    RunRecord.Trigger.MANUAL).thenAccept(done -> ui.access(() -> {
                        // For example, a finished run of open-tasks with no failure detail reads
                        // "Macro open-tasks: SUCCESS"; a detail, when present, is appended in
                        // parentheses.
                        status.setText("Macro " + done.scriptName() + ": " + done.status()
                                + (done.failureDetail() == null ? "" : " (" + done.failureDetail() + ")"));
                        // The run may have added tasks to the shared store, so the grid is
                        // reloaded from Tasks.all().
                        grid.setItems(tasks.all());
                    }));
        });
        HorizontalLayout control = new HorizontalLayout(script, run, status);
        control.setAlignItems(FlexComponent.Alignment.BASELINE);
        control.getElement().setAttribute("data-draiv-control", "true");
        return control;
    }
}
