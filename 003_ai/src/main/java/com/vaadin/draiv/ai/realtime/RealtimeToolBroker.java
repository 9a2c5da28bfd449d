package com.vaadin.draiv.ai.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.draiv.ai.presenter.PresenterToolCatalog;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Translates a realtime function-call into a presenter tool invocation.
 * The tool catalogue and JSON-Schema bodies come from the shared
 * {@link PresenterToolCatalog}; this broker adds nothing but the facade
 * that the controller calls.
 */
@Service
public class RealtimeToolBroker {

    private final PresenterToolCatalog catalog;

    public RealtimeToolBroker(@Qualifier("realtimeToolCatalog") PresenterToolCatalog catalog) {
        this.catalog = catalog;
    }

    public List<PresenterToolCatalog.ToolSpec> catalog() {
        return catalog.catalog();
    }

    public boolean knows(String toolName) {
        return catalog.knows(toolName);
    }

    public JsonNode invoke(String toolName, JsonNode args) {
        return catalog.invoke(toolName, args);
    }
}
