/*
 * Turns a tool exception into a JSON string for the model, using the wrapped cause when there is
 * one.
 */
package com.vaadin.draiv.ai.presenter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.ai.tool.execution.ToolExecutionException;
import org.springframework.ai.tool.execution.ToolExecutionExceptionProcessor;
import org.springframework.ai.util.JsonHelper;

public class PresenterToolErrorProcessor implements ToolExecutionExceptionProcessor {
    private static final Set<String> DEMO_PROGRESSION_TOOLS = Set.of(
            "demo_next",
            "demo_pause",
            "demo_resume",
            "demo_stop");

    private static final JsonHelper JSON = new JsonHelper();

    @Override
    public String process(ToolExecutionException exception) {
        Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
        String toolName = exception.getToolDefinition().name();

        // An IllegalStateException from these four demo tools becomes the no_session reply the
        // prompts react to. demo_start is not in the set, so it takes the generic branch.
        if (cause instanceof IllegalStateException && DEMO_PROGRESSION_TOOLS.contains(toolName)) {
            Map<String, Object> hint = new LinkedHashMap<>();
            hint.put("status", "no_session");
            hint.put("tool", toolName);
            hint.put("message", cause.getMessage());
            hint.put("hint",
                    "Call demo_list and ask the stakeholder which demo to start, then call demo_start with the chosen name.");
            return JSON.toJson(hint);
        }

        // Falls back to the class name, since Map.of rejects null values. For example, a
        // message-less NullPointerException gives {"error":"NullPointerException"}.
        return JSON.toJson(Map.of(
                "error", cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage()));
    }
}
