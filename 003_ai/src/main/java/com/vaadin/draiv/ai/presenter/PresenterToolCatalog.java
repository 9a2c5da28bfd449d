/*
 * Wraps the callbacks of a ToolCallbackProvider in a name-keyed registry that keeps provider
 * order. The constructor reads each callback's definition once and stores its name, description
 * and parsed input schema beside the callback. catalog() and toolCallbacks() expose those two
 * views in the same order. invoke() runs a tool by name on JSON arguments and returns a JsonNode
 * for success and tool failure alike, with failures turned into JSON by
 * PresenterToolErrorProcessor.
 */
package com.vaadin.draiv.ai.presenter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.execution.ToolExecutionException;

public class PresenterToolCatalog {
    /**
     * One processor shared by all catalogs; invoke() sends both ToolExecutionException and other
     * runtime failures through it.
     */
    private static final PresenterToolErrorProcessor ERRORS = new PresenterToolErrorProcessor();

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Insertion order keeps the two list views aligned with provider order. A duplicate name
     * replaces the earlier entry but keeps its first position.
     */
    private final Map<String, Entry> tools = new LinkedHashMap<>();

    public PresenterToolCatalog(ToolCallbackProvider provider) {
        for (ToolCallback callback : provider.getToolCallbacks()) {
            ToolDefinition def = callback.getToolDefinition();
            var parameters = parseSchema(def.inputSchema());
            tools.put(def.name(), new Entry(
                    new ToolSpec(def.name(), def.description(), parameters),
                    callback));
        }
    }

    public List<ToolSpec> catalog() {
        return tools.values().stream().map(Entry::spec).toList();
    }

    public List<ToolCallback> toolCallbacks() {
        return tools.values().stream().map(Entry::callback).toList();
    }

    public boolean knows(String toolName) {
        return tools.containsKey(toolName);
    }

    public JsonNode invoke(String toolName, JsonNode args) {
        var entry = tools.get(toolName);
        // An unknown name throws instead of returning JSON, so callers can check knows() first.
        if (entry == null) {
            throw new IllegalArgumentException("Unknown tool: " + toolName);
        }
        // Null or JSON-null arguments become "{}", so a tool with no parameters still receives an
        // object.
        String argsJson = args == null || args.isNull() ? "{}" : args.toString();
        try {
            String result = entry.callback().call(argsJson);
            return parseResult(result);
        } catch (ToolExecutionException e) {
            return parseResult(ERRORS.process(e));
        } catch (RuntimeException e) {
            // A plain runtime exception is wrapped with the tool's definition, because the
            // processor reads the tool name from it.
            return parseResult(ERRORS.process(new ToolExecutionException(
                    entry.callback().getToolDefinition(), e)));
        }
    }

    /**
     * A missing, blank or unparseable schema falls back to {"type":"object","properties":{}}, so
     * one bad definition does not stop construction.
     */
    private JsonNode parseSchema(String inputSchema) {
        if (inputSchema == null || inputSchema.isBlank()) {
            ObjectNode empty = mapper.createObjectNode();
            empty.put("type", "object");
            empty.putObject("properties");
            return empty;
        }
        try {
            return mapper.readTree(inputSchema);
        } catch (Exception e) {
            ObjectNode empty = mapper.createObjectNode();
            empty.put("type", "object");
            empty.putObject("properties");
            return empty;
        }
    }

    /**
     * Blank output becomes JSON null, and output that is not JSON, such as done, becomes
     * {"raw":"done"}.
     */
    private JsonNode parseResult(String result) {
        if (result == null || result.isBlank()) {
            return mapper.nullNode();
        }
        try {
            return mapper.readTree(result);
        } catch (Exception e) {
            ObjectNode wrapped = mapper.createObjectNode();
            wrapped.put("raw", result);
            return wrapped;
        }
    }

    public record ToolSpec(String name, String description, JsonNode parameters) {}

    private record Entry(ToolSpec spec, ToolCallback callback) {}
}
