package com.vaadin.draiv.agent.webmcp;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.ai.tool.ToolCallback;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;

/**
 * Offers tools to the browser's WebMCP agent ({@code navigator.modelContext}) of one UI and runs
 * the calls on the server: the browser sends each call to the UI as a {@value #CALL_EVENT} event,
 * the server runs the tool in that UI's request and answers with the tool's result. Browsers
 * without WebMCP ignore the offer.
 */
public final class WebMcpConnector {

    /** The DOM event a tool call arrives in: {@code detail = {id, name, args}}. */
    static final String CALL_EVENT = "draiv-webmcp-call";

    private static final String OFFER = """
            const host = this, tools = $0, instructions = $1, pending = new Map();
            let next = 0;
            window.__draivWebMcp = { settle(id, ok, text) {
                const call = pending.get(id);
                if (call) { pending.delete(id); ok ? call.resolve(text) : call.reject(new Error(text)); }
            } };
            const context = navigator.modelContext;
            if (!context) { return; }
            const run = (name, args) => new Promise((resolve, reject) => {
                const id = String(++next);
                pending.set(id, { resolve, reject });
                host.dispatchEvent(new CustomEvent('%s', { detail: { id, name, args: args || {} } }));
            });
            const offered = tools.map(t => ({ name: t.name, description: t.description, inputSchema: t.inputSchema,
                execute: async args => ({ content: [{ type: 'text', text: await run(t.name, args) }] }) }));
            if (context.provideContext) { context.provideContext({ tools: offered, instructions }); }
            else if (context.registerTool) { offered.forEach(t => context.registerTool(t)); }
            """.formatted(CALL_EVENT);

    private WebMcpConnector() {
    }

    /** Offers {@code tools} with {@code instructions} to the WebMCP agent of {@code ui}'s browser tab. */
    public static void connect(UI ui, List<ToolCallback> tools, String instructions) {
        Map<String, ToolCallback> byName = tools.stream()
                .collect(Collectors.toMap(t -> t.getToolDefinition().name(), Function.identity(), (a, b) -> a));
        ArrayNode offered = JacksonUtils.createArrayNode();
        for (ToolCallback tool : tools) {
            offered.addObject()
                    .put("name", tool.getToolDefinition().name())
                    .put("description", tool.getToolDefinition().description())
                    .set("inputSchema", schemaOf(tool));
        }
        ui.getElement().addEventListener(CALL_EVENT, event -> {
            JsonNode call = event.getEventData().path("event.detail");
            String id = call.path("id").asString();
            String name = call.path("name").asString();
            ToolCallback tool = byName.get(name);
            boolean ok = tool != null;
            String result;
            try {
                result = ok ? tool.call(call.path("args").toString()) : "Unknown tool: " + name;
            } catch (RuntimeException e) {
                ok = false;
                result = String.valueOf(e.getMessage());
            }
            ui.getElement().executeJs("window.__draivWebMcp && window.__draivWebMcp.settle($0, $1, $2)", id, ok, result);
        }).addEventData("event.detail");
        ui.getElement().executeJs(OFFER, offered, instructions);
    }

    private static JsonNode schemaOf(ToolCallback tool) {
        String schema = tool.getToolDefinition().inputSchema();
        return schema == null || schema.isBlank() ? JacksonUtils.createObjectNode() : JacksonUtils.readTree(schema);
    }
}
