package com.vaadin.draiv.ai.ui;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

/**
 * A free-text assistant row: the user describes what they want done in the
 * running UI ("add a Progress column right after the seq slot") and the bar
 * hands the goal to {@link UiAssistant#assist(String)}.
 */
public class AiGoalBar extends AbstractAssistLauncher {

    private final String goalTemplate;

    private final TextField prompt = new TextField();

    /**
     * @param assistant the assistant to run turns on
     * @param goalTemplate the goal the bar sends for what the user typed,
     *            {@code %s} marking where the typed text goes; a template with
     *            no marker sends that wording for every prompt alike
     */
    public AiGoalBar(UiAssistant assistant, String goalTemplate) {
        this(assistant, "Ask", goalTemplate);
    }

    /**
     * @param assistant the assistant to run turns on
     * @param buttonText the button's caption
     * @param goalTemplate the goal the bar sends for what the user typed,
     *            {@code %s} marking where the typed text goes; a template with
     *            no marker sends that wording for every prompt alike
     */
    public AiGoalBar(UiAssistant assistant, String buttonText, String goalTemplate) {
        super(assistant, buttonText);
        this.goalTemplate = goalTemplate;

        prompt.setPlaceholder("Describe what you want…");
        prompt.setClearButtonVisible(true);
        prompt.setWidthFull();
        // Enter clicks the button.
        button().addClickShortcut(Key.ENTER);

        HorizontalLayout content = getContent();
        content.add(prompt, button());
        content.setWidthFull();
        // The prompt takes all width left over after the button.
        content.setFlexGrow(1, prompt);
        content.setAlignItems(FlexComponent.Alignment.END);
    }

    @Override
    protected String validationMessage() {
        // run() calls this before resolveGoal, so resolveGoal only ever sees non-blank text.
        return prompt.getValue() == null || prompt.getValue().isBlank() ? "Type what you want first." : null;
    }

    @Override
    protected String resolveGoal() {
        // The template is a format string. With "Do: %s" and "  add a column ", the goal is "Do:
        // add a column". A literal percent sign must be written as "%%". Without a marker, the
        // typed text is ignored.
        return goalTemplate.formatted(prompt.getValue().trim());
    }

    @Override
    protected void onSuccess() {
        // The prompt is cleared only on success; after a failure the typed text stays.
        prompt.clear();
    }

    /**
     * @param placeholder the text field's placeholder hint
     */
    public void setPlaceholder(String placeholder) {
        prompt.setPlaceholder(placeholder);
    }

    /**
     * Direct access to the field, for hosts that style or observe it.
     */
    public TextField getPromptField() {
        return prompt;
    }
}
