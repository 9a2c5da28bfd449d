package com.vaadin.draiv.ai.ui;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * A button that runs one assistant turn for a goal already known from context
 * — row, count, what was clicked — asking the user nothing. The goal supplier
 * is re-read on every click, so it can follow a moving selection.
 */
public class AiActionButton extends AbstractAssistLauncher {

    private final Supplier<String> goalSupplier;

    /**
     * @param assistant the assistant to run the turns on
     * @param goal the goal, known up front
     */
    public AiActionButton(UiAssistant assistant, String goal) {
        // The caption is derived from the fixed goal, and every click sends that same goal.
        this(assistant, buttonLabelFrom(goal), () -> goal);
    }

    /**
     * @param assistant the assistant to run the turns on
     * @param goal assembles the goal from the current state at clicking time
     */
    public AiActionButton(UiAssistant assistant, Supplier<String> goal) {
        this(assistant, "Do it", goal);
    }

    /**
     * @param assistant the assistant to run the turns on
     * @param buttonText the button's caption
     * @param goal assembles the goal from the current state at clicking time
     */
    public AiActionButton(UiAssistant assistant, String buttonText, Supplier<String> goal) {
        super(assistant, buttonText);
        this.goalSupplier = goal;
        getContent().add(button());
    }

    @Override
    protected String resolveGoal() {
        // Called on every click. A null or blank result starts no turn.
        return goalSupplier.get();
    }

    /**
     * The label is the goal itself — truncated at four words when it has to fit
     * on a button — which is often all a button needs to say.
     */
    private static String buttonLabelFrom(String goal) {
        if (goal == null || goal.isBlank()) {
            return "Do it";
        }
        // Example: "Summarize the selected log entries now" has 6 words and gives the caption
        // "Summarize the selected log…".
        String[] words = goal.strip().split("\\s+");
        String label = String.join(" ", Arrays.copyOf(words, Math.min(4, words.length)));

        return words.length > 4 ? label + "…" : label;
    }
}
