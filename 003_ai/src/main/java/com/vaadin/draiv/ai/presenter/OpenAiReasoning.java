package com.vaadin.draiv.ai.presenter;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * OpenAI model-family rules and shared parameter decisions 
 */
public final class OpenAiReasoning {

    public enum Kind {

        /** Reasoning family: sends the requested {@code reasoning_effort}, if any. */
        EFFORT,
        /** Older chat-completions models: no reasoning parameter at all. */
        NO_PARAMETER,
        /** Models that are sent {@code reasoning_effort} {@code none} so they can call tools. */
        TOOLS_NEED_NONE,
        /** Valid chat models that cannot run this runtime tool loop through chat completions. */
        TOOLS_UNSUPPORTED
    }

    /**
     * Whole-id match: "gpt-5", "gpt-5-nano" and "o1-preview" match, but "gpt-5.1" does not and
     * falls through to TOOLS_NEED_NONE.
     */
    private static final Pattern EFFORT_MODELS = Pattern.compile("gpt-5(-mini|-nano)?(-\\d{4}-\\d{2}-\\d{2})?|o[134](-.*)?");

    private static final Pattern TOOLS_UNSUPPORTED_MODELS = Pattern.compile("gpt-6\\.1(-.*)?|gpt-6-astra(-.*)?");

    private OpenAiReasoning() {
    }

    /**
     * Classifies a model id by family.
     */
    public static Kind of(String model) {
        // A missing model id never throws here, and effortToSend returns null for it.
        if (model == null || model.isBlank()) {
            return Kind.NO_PARAMETER;
        }
        // The id is normalised first, so " GPT-5-Mini " matches; ROOT keeps case mapping
        // independent of the server locale.
        var m = model.trim().toLowerCase(Locale.ROOT);
        if (EFFORT_MODELS.matcher(m).matches()) {
            return Kind.EFFORT;
        }
        // This check must stay ahead of the catch-all below, or these models would be sent "none".
        if (m.startsWith("gpt-4") || m.startsWith("gpt-3.5") || m.startsWith("chatgpt-")) {
            // GPT-4 line and its snapshots (e.g. gpt-4o, gpt-4o-mini, gpt-4-turbo),
            // plus the "chatgpt-" snapshots.
            return Kind.NO_PARAMETER;
        }
        // Checked after the families above; any id that matches none of the patterns gets "none".
        if (TOOLS_UNSUPPORTED_MODELS.matcher(m).matches()) {
            return Kind.TOOLS_UNSUPPORTED;
        }
        // Everything else on this runtime's Chat Completions path is treated as
        // needing "none" to call tools.
        return Kind.TOOLS_NEED_NONE;
    }

    /**
     * Resolves the {@code reasoning_effort} value to send for {@code model}, folding
     * the family rules into the user's setting.
     *
     * @param model     the configured model id
     * @param requested the user's desired effort ({@code minimal}..{@code high}), or null/blank to auto
     * @return the effort string to send, or null when the parameter is left out
     * @throws IllegalArgumentException when the model cannot call tools through Chat Completions
     */
    public static String effortToSend(String model, String requested) {
        return switch (of(model)) {
            case EFFORT ->
                requested == null || requested.isBlank() ? null : requested.trim();
            case NO_PARAMETER -> null;
            // "none" is the value sent so these models can call tools.
            case TOOLS_NEED_NONE -> "none";
            case TOOLS_UNSUPPORTED -> throw new IllegalArgumentException(unsupportedMessage(model));
        };
    }

    public static String unsupportedMessage(String model) {
        return model + " cannot call tools through Chat Completions (it rejects reasoning_effort 'none', and OpenAI only allows tools with other efforts on the Responses API). Choose another model.";
    }
}
