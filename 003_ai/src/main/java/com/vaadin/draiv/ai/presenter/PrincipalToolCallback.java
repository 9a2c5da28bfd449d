package com.vaadin.draiv.ai.presenter;

import com.vaadin.draiv.session.DemoPrincipal;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.metadata.ToolMetadata;

/**
 * Runs a tool as the turn's principal: the value {@link TextPresenterService} puts under the
 * tool-context key {@code "principal"} is the current principal while the wrapped tool runs, so
 * the driven-UI resolver picks that user's UI.
 */
final class PrincipalToolCallback implements ToolCallback {

    private final ToolCallback delegate;

    PrincipalToolCallback(ToolCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public ToolDefinition getToolDefinition() {
        return delegate.getToolDefinition();
    }

    @Override
    public ToolMetadata getToolMetadata() {
        return delegate.getToolMetadata();
    }

    @Override
    public String call(String toolInput) {
        return delegate.call(toolInput);
    }

    @Override
    public String call(String toolInput, ToolContext toolContext) {
        Object principal = toolContext == null ? null : toolContext.getContext().get("principal");
        return DemoPrincipal.withCurrent(principal == null ? null : principal.toString(),
                () -> delegate.call(toolInput, toolContext));
    }
}
