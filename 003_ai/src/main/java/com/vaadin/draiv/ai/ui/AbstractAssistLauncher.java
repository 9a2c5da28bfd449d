package com.vaadin.draiv.ai.ui;

import com.vaadin.draiv.session.AgentScope;
import com.vaadin.flow.automation.indication.ChangeIndication;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;


/**
 * A {@link Composite} that runs one {@link UiAssistant#assist(String)} turn
 * when a button in it is clicked, shows a busy state, and then a toast with
 * the outcome. Subclasses decide everything about <em>where</em> the goal
 * comes from: a typed prompt ({@link AiGoalBar}), or already-known context
 * ({@link AiActionButton}).
 * <p>
 * The turn runs asynchronously; its result is applied back on the UI through
 * {@code ui.access}. Callers with a richer flow bypass this class and call
 * {@code assist} themselves.
 */
@SuppressWarnings("this-escape")
abstract class AbstractAssistLauncher extends Composite<HorizontalLayout> {

    private final UiAssistant assistant;

    private final Button button;

    private String buttonText;

    private String busyText = "Thinking…";

    private String successMessage = "Done.";

    private ChangeIndication.IndicationStyle changeIndication = ChangeIndication.IndicationStyle.FLASH;

    private AgentScope scope;

    /**
     * Wraps the button and click wiring; subclasses add their controls to
     * {@link #getContent() the content} and return the goal from
     * {@link #resolveGoal()}.
     *
     * @param assistant the assistant to run turns on
     * @param buttonText the button's initial caption
     */
    AbstractAssistLauncher(UiAssistant assistant, String buttonText) {
        this.assistant = assistant;
        this.buttonText = buttonText;

        button = new Button(buttonText, VaadinIcon.MAGIC.create());
        button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        button.addClickListener(event -> run());

        getContent().setAlignItems(FlexComponent.Alignment.END);

        getElement().setAttribute("data-draiv-control", "true");
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Only raise the floor: off -> this style, leaving a style the app
        // chose explicitly alone.
        UI ui = attachEvent.getUI();
        // A null style means attaching never touches the UI's indication. Any style other than OFF
        // is left as it is.
        if (changeIndication != null && ChangeIndication.styleOf(ui) == ChangeIndication.IndicationStyle.OFF) {
            ChangeIndication.setStyle(ui, changeIndication);
        }
    }

    /**
     * The goal sent to the assistant for this click (subclasses assemble it
     * from their inputs); return blank to do nothing.
     */
    protected abstract String resolveGoal();

    /**
     * Clicks that should not start a turn yet — say, no log selected — return
     * the toast text to show instead; anything else runs a turn.
     */
    protected String validationMessage() {
        return null;
    }

    /**
     * Called when a turn completes, before the success toast; the bar clears
     * its prompt from here, typed text served its purpose.
     */
    protected void onSuccess() {
    }

    /**
     * The checks run in this order: disabled facade, then validation, then goal. A blank goal does
     * nothing and shows no toast.
     */
    private void run() {
        if (!assistant.isEnabled()) {
            Notification.show(assistant.disabledReason());
            return;
        }
        String problem = validationMessage();
        if (problem != null) {
            Notification.show(problem);
            return;
        }
        String goal = resolveGoal();
        if (goal == null || goal.isBlank()) {
            return;
        }

        // The UI is captured here because the completion callback runs on a worker thread, where
        // UI.getCurrent() is null.
        UI ui = UI.getCurrent();
        // The button is disabled for the whole turn, so this launcher cannot start a second turn
        // until this one ends.
        setBusy(true);
        assistant.assist(goal, scope, null).whenComplete((result, error) -> ui.access(() -> {
            setBusy(false);
            // Returning before onSuccess keeps the typed prompt after a failure, so the user can
            // retry.
            if (error != null) {
                Notification.show("AI failed: " + rootMessage(error));
                return;
            }
            onSuccess();

            Notification.show(successMessage);
        }));
    }

    private void setBusy(boolean busy) {
        button.setEnabled(!busy);
        button.setText(busy ? busyText : buttonText);
    }

    /**
     * Shows the deepest cause, since the failure usually arrives wrapped, for example in a
     * CompletionException. When that cause has no message, its class name is shown instead.
     */
    private static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message != null && !message.isBlank() ? message : cause.getClass().getSimpleName();
    }

    /**
     * Confines this launcher's turns to {@code scope} — see {@link AgentScope#within}.
     *
     * @param scope the scope, or {@code null} to see the whole UI (the default)
     */
    public void setScope(AgentScope scope) {
        this.scope = scope;
    }

    /**
     * @return the scope set by {@link #setScope}, or {@code null} when this
     *         launcher sees the whole UI
     */
    public AgentScope getScope() {
        return scope;
    }

    /**
     * The assistant button, for subclasses to place their inputs next to.
     */
    protected Button button() {
        return button;
    }

    /**
     * @param text the button's caption outside the busy state
     */
    public void setButtonText(String text) {
        // This takes effect at once, even during a turn. setBusy(false) later restores this text.
        this.buttonText = text;
        button.setText(text);
    }

    /**
     * @param text the caption shown on the button during a turn
     */
    public void setBusyText(String text) {
        // This is read only when the next turn starts, so it does not change a turn already
        // running.
        this.busyText = text;
    }

    /**
     * @param message the toast shown when a turn completes without error
     */
    public void setSuccessMessage(String message) {
        this.successMessage = message;
    }

    /**
     * Indication style set on the UI on attach when its style is off
     * ({@code null} for no side effect). Defaults to
     * {@link ChangeIndication.IndicationStyle#FLASH}.
     */
    public void setChangeIndication(ChangeIndication.IndicationStyle style) {
        this.changeIndication = style;
    }
}
