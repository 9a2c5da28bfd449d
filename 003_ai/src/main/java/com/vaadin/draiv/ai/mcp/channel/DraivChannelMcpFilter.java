/*
 * Serves a JSON-RPC endpoint over HTTP as a servlet filter. Each HTTP request is checked by origin
 * and then sent to a handler by HTTP method. A POST of "initialize" asks the manager to create a
 * session and returns its id in the Mcp-Session-Id header; later POSTs and GETs must send that
 * header back. GET holds the response open as a server-sent event stream that the manager can push
 * messages into through AsyncEventStream, and DELETE closes the session. Annotation tool calls go
 * to the manager, and the filter wraps each result as both text and structured content.
 */
package com.vaadin.draiv.ai.mcp.channel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

public class DraivChannelMcpFilter implements Filter {

    /**
     * Package-visible so other code can use it; initialize reports it as serverInfo.name.
     */
    static final String SERVER_NAME = "draiv-channel";

    /**
     * One shared mapper is used for parsing and writing, including by the static nested stream
     * class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SESSION_HEADER = "Mcp-Session-Id";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_SSE = "text/event-stream;charset=UTF-8";
    /**
     * initialize echoes the requested version back unchanged when it is in this set; any other
     * version is rejected with -32602 instead of being negotiated down.
     */
    private static final Set<String> SUPPORTED_PROTOCOL_VERSIONS = Set.of(
            "2024-11-05",
            "2025-03-26",
            "2025-06-18",
            "2025-11-25");

    private final DraivChannelMcpManager manager;

    public DraivChannelMcpFilter(DraivChannelMcpManager manager) {
        this.manager = manager;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        // Only non-HTTP requests reach the rest of the chain; HTTP requests are always answered
        // here and never passed on.
        if (!(req instanceof HttpServletRequest request) || !(res instanceof HttpServletResponse response)) {
            chain.doFilter(req, res);
            return;
        }

        // The origin check runs before method dispatch, so a request from a disallowed origin gets
        // 403 even when its method is unsupported.
        if (!isAllowedOrigin(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Origin is not allowed for the Draiv Channel MCP endpoint");
            return;
        }

        // Locale.ROOT keeps case mapping independent of the default locale, so a method such as
        // "get" still matches "GET".
        switch (request.getMethod().toUpperCase(Locale.ROOT)) {
            case "GET" -> handleGet(request, response);
            case "POST" -> handlePost(request, response);
            case "DELETE" -> handleDelete(request, response);
            default -> response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "Unsupported method for the Draiv Channel MCP endpoint");
        }
    }

    private void handleGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String sessionId = request.getHeader(SESSION_HEADER);
        // A stream is only opened for a session that initialize created and DELETE has not yet
        // closed.
        if (sessionId == null || !manager.hasSession(sessionId)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown MCP session");
            return;
        }

        AsyncContext asyncContext = request.startAsync(request, response);
        // A timeout of zero disables the container timeout, so the stream stays open until it
        // completes or fails.
        asyncContext.setTimeout(0);

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_SSE);
        setNoCacheHeaders(response);
        response.setHeader("Connection", "keep-alive");

        PrintWriter writer = response.getWriter();
        // A line that starts with a colon is an SSE comment that clients ignore; flushing it sends
        // the headers, so the client knows the stream is open.
        writer.write(": connected\n\n");
        writer.flush();

        // The stream is built before the listener is added so each callback detaches exactly this
        // instance.
        AsyncEventStream stream = new AsyncEventStream(asyncContext, writer, sessionId);
        asyncContext.addListener(new AsyncListener() {
            @Override
            public void onComplete(AsyncEvent event) {
                // On completion the context is already finished, so the stream is only detached
                // and not closed.
                manager.detachStream(sessionId, stream);
            }

            @Override
            public void onTimeout(AsyncEvent event) {
                manager.detachStream(sessionId, stream);
                stream.close();
            }

            @Override
            public void onError(AsyncEvent event) {
                manager.detachStream(sessionId, stream);
                stream.close();
            }

            @Override
            public void onStartAsync(AsyncEvent event) {
                // not needed
            }
        });

        // Attaching comes last, after the headers are flushed and cleanup is registered, so the
        // manager never receives a stream whose teardown is not set up.
        manager.attachStream(sessionId, stream);
    }

    /**
     * Always answers 204, even when the header is missing or the session is unknown.
     */
    private void handleDelete(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = request.getHeader(SESSION_HEADER);
        if (sessionId != null) {
            manager.closeSession(sessionId);
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private void handlePost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode payload;
        try {
            // Any body that parses to something other than a JSON object, such as an array, a
            // scalar or a null result, is rejected below with -32600.
            payload = MAPPER.readTree(request.getInputStream());
        } catch (IOException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON body");
            return;
        }

        if (!(payload instanceof ObjectNode requestObject)) {
            writeJsonRpcError(response, null, -32600, "MCP requests must be JSON objects",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String method = textValue(requestObject, "method");
        // A notification has no id; the replies below then leave "id" out instead of writing null.
        JsonNode id = requestObject.get("id");
        if (method == null) {
            writeJsonRpcError(response, id, -32600, "Missing JSON-RPC method",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // initialize is handled before the session check because it is the call that creates the
        // session.
        if ("initialize".equals(method)) {
            handleInitialize(requestObject, response);
            return;
        }

        String sessionId = request.getHeader(SESSION_HEADER);
        if (sessionId == null || !manager.hasSession(sessionId)) {
            writeJsonRpcError(response, id, -32001, "Unknown MCP session",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The initialized notification gets 202 with no body, as other notifications do.
        if ("notifications/initialized".equals(method)) {
            manager.markInitialized(sessionId);
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            return;
        }

        if ("ping".equals(method)) {
            // ping is answered with an empty result object.
            writeSseJsonRpcResult(request, response, sessionId, id, MAPPER.createObjectNode());
            return;
        }

        if ("tools/list".equals(method)) {
            writeSseJsonRpcResult(request, response, sessionId, id, createToolsListResult());
            return;
        }

        // Validation problems come back as a normal tool result flagged isError; only a
        // RuntimeException from the manager becomes a -32000 error, sent as plain JSON with status
        // 500 instead of SSE.
        if ("tools/call".equals(method)) {
            try {
                ObjectNode result = handleToolCall(requestObject.path("params"));
                writeSseJsonRpcResult(request, response, sessionId, id, result);
            } catch (RuntimeException e) {
                writeJsonRpcError(response, id, -32000, e.getMessage(),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        }

        // Other notifications are accepted silently; this check comes after the known methods so
        // notifications/initialized still reaches its own branch.
        if (method.startsWith("notifications/")) {
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            return;
        }

        // Unknown methods get -32601 with HTTP 404.
        writeJsonRpcError(response, id, -32601, "Unknown MCP method " + method,
            HttpServletResponse.SC_NOT_FOUND);
    }

    private void handleInitialize(ObjectNode requestObject, HttpServletResponse response) throws IOException {
        JsonNode id = requestObject.get("id");
        JsonNode params = requestObject.path("params");
        String requestedProtocolVersion = textValue(params, "protocolVersion");
        // textValue also returns null when protocolVersion is present but not a string, such as
        // the number 2025.
        if (requestedProtocolVersion == null) {
            writeJsonRpcError(response, id, -32602, "initialize requires params.protocolVersion",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (!SUPPORTED_PROTOCOL_VERSIONS.contains(requestedProtocolVersion)) {
            writeJsonRpcError(response, id, -32602,
                    "Unsupported protocol version " + requestedProtocolVersion,
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // clientName is null when clientInfo or its name is missing, because textValue returns
        // null when a field is absent.
        String clientName = textValue(params.path("clientInfo"), "name");
        // A session is only created after the version passes both checks.
        String sessionId = manager.createSession(requestedProtocolVersion, clientName);
        response.setHeader(SESSION_HEADER, sessionId);

        ObjectNode result = createInitializeResult(requestedProtocolVersion);
        // Unlike the other results, initialize is answered as plain JSON, so the session header is
        // set before the body is written.
        writeJsonRpcResult(response, id, result, HttpServletResponse.SC_OK);
    }

    private ObjectNode handleToolCall(JsonNode params) {
        String toolName = textValue(params, "name");
        // A missing name also lands here, giving the message "Unknown tool null".
        if (!"draiv_annotations".equals(toolName)) {
            return toolError("Unknown tool " + toolName);
        }
        JsonNode arguments = params.path("arguments");
        if (!arguments.isObject()) {
            return toolError("draiv_annotations expects an arguments object");
        }
        String action = textValue(arguments, "action");
        if (action == null) {
            return toolError("draiv_annotations requires an action");
        }

        ObjectNode result;
        switch (action) {
            // list and get are aliases; viewPath may be null, and the manager then gets no filter
            // value.
            case "list", "get" -> result = manager.listAnnotations(textValue(arguments, "viewPath"));
            case "save", "update" -> {
                JsonNode annotation = arguments.get("annotation");
                // The annotation must be a JSON object; a missing field or an array gives a tool
                // error instead.
                result = annotation instanceof ObjectNode annotationObject
                    ? manager.saveAnnotation(annotationObject)
                    : toolError("draiv_annotations.save requires an annotation object");
            }
            case "delete" -> {
                String annotationId = textValue(arguments, "id");
                // Blank ids such as "  " are rejected the same way as a missing id.
                result = annotationId == null || annotationId.isBlank()
                    ? toolError("draiv_annotations.delete requires an id")
                    : manager.deleteAnnotation(annotationId);
            }
            default -> result = toolError("Unsupported draiv_annotations action " + action);
        }

        // The error flag is read from the result's "error" field, so local toolError results and
        // any manager result with error:true are marked as errors; a missing field counts as
        // false.
        return wrapToolResult(result, result.path("error").asBoolean(false));
    }

    /**
     * Builds the initialize reply: the echoed version, server info, the capabilities object and
     * usage instructions.
     */
    private ObjectNode createInitializeResult(String protocolVersion) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("protocolVersion", protocolVersion);

        ObjectNode serverInfo = result.putObject("serverInfo");
        serverInfo.put("name", SERVER_NAME);
        serverInfo.put("version", "0.1.0");

        ObjectNode capabilities = result.putObject("capabilities");
        capabilities.putObject("tools");
        ObjectNode experimental = capabilities.putObject("experimental");
        experimental.putObject("claude/channel");

        result.put("instructions",
                "Messages can arrive as <channel source=\"draiv-channel\" ...>. When the Draiv app asks you to address annotations, "
                        + "review the workspace, make the requested UI changes, and use the `draiv_annotations` tool to update or remove "
                        + "addressed annotations stored in vaadin-copilot.json.");
        return result;
    }

    /**
     * Lists a single tool, whose name must match the check in handleToolCall.
     */
    private ObjectNode createToolsListResult() {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode tools = result.putArray("tools");

        ObjectNode tool = tools.addObject();
        tool.put("name", "draiv_annotations");
        tool.put("title", "Manage Draiv annotations");
        tool.put("description",
            "List, save, or delete Draiv stakeholder annotations stored in vaadin-copilot.json (Vaadin Copilot Comments shape).");
        tool.set("inputSchema", createAnnotationsToolInputSchema());
        return result;
    }

    /**
     * The action enum must stay in step with the switch in handleToolCall. The top level allows no
     * extra properties, while the annotation object allows any.
     */
    private ObjectNode createAnnotationsToolInputSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);

        ObjectNode properties = schema.putObject("properties");

        ObjectNode action = properties.putObject("action");
        action.put("type", "string");
        ArrayNode actions = action.putArray("enum");
        actions.add("get");
        actions.add("list");
        actions.add("save");
        actions.add("update");
        actions.add("delete");
        action.put("description", "Use list/get to read annotations, save/update to create or modify one, and delete to remove one.");

        ObjectNode viewPath = properties.putObject("viewPath");
        viewPath.put("type", "string");
        viewPath.put("description", "Optional view path filter for list/get.");

        ObjectNode id = properties.putObject("id");
        id.put("type", "string");
        id.put("description", "Annotation id for delete.");

        ObjectNode annotation = properties.putObject("annotation");
        annotation.put("type", "object");
        annotation.put("description",
                "Annotation object to save. Fields: id, text, viewPath, selections[] ({component, treePath, source?, anchor?}). Missing id/createdAt/updatedAt values are generated.");
        annotation.put("additionalProperties", true);

        ArrayNode required = schema.putArray("required");
        required.add("action");

        return schema;
    }

    /**
     * Produces the {error:true, message} shape that handleToolCall detects through its "error"
     * field.
     */
    private ObjectNode toolError(String message) {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("error", true);
        error.put("message", message);
        return error;
    }

    /**
     * The same result appears twice, as pretty-printed text in content and as structuredContent;
     * isError is only written when true.
     */
    private ObjectNode wrapToolResult(ObjectNode result, boolean isError) {
        ObjectNode toolResult = MAPPER.createObjectNode();
        ArrayNode content = toolResult.putArray("content");
        ObjectNode text = content.addObject();
        text.put("type", "text");
        text.put("text", DraivChannelMcpManager.prettyJson(result));
        toolResult.set("structuredContent", result);
        if (isError) {
            toolResult.put("isError", true);
        }
        return toolResult;
    }

    /**
     * Answers one request as a single SSE event: it starts async mode, writes the event and
     * completes at once. The 30-second timeout only guards the short time in between.
     */
    private void writeSseJsonRpcResult(HttpServletRequest request, HttpServletResponse response, String sessionId,
            JsonNode id, JsonNode result) throws IOException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("jsonrpc", "2.0");
        if (id != null) {
            payload.set("id", id);
        }
        payload.set("result", result);

        // startAsync must come before the response is committed; it throws IllegalStateException
        // if async is not supported, and the catch in the tools/call branch does not handle it.
        AsyncContext asyncContext = request.startAsync(request, response);
        asyncContext.setTimeout(30_000);

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_SSE);
        setNoCacheHeaders(response);

        PrintWriter writer = response.getWriter();
        writer.write("id: ");
        // The event id is the session id, not the JSON-RPC id.
        writer.write(sessionId);
        writer.write("\nevent: message\ndata: ");
        // The mapper's default output is compact and escapes newlines inside strings, so the
        // payload fits on one data line; the blank line after it ends the event.
        writer.write(MAPPER.writeValueAsString(payload));
        writer.write("\n\n");
        writer.flush();
        asyncContext.complete();
    }

    /**
     * Used only for the initialize reply.
     */
    private void writeJsonRpcResult(HttpServletResponse response, JsonNode id, JsonNode result, int status)
            throws IOException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("jsonrpc", "2.0");
        if (id != null) {
            payload.set("id", id);
        }
        payload.set("result", result);
        writeJson(response, payload, status);
    }

    /**
     * When id is null the field is left out entirely instead of being written as "id": null.
     */
    private void writeJsonRpcError(HttpServletResponse response, JsonNode id, int code, String message, int status)
            throws IOException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("jsonrpc", "2.0");
        if (id != null) {
            payload.set("id", id);
        }
        ObjectNode error = payload.putObject("error");
        error.put("code", code);
        error.put("message", message);
        writeJson(response, payload, status);
    }

    /**
     * The status and headers are set before the writer is used, because the first write may commit
     * the response.
     */
    private void writeJson(HttpServletResponse response, JsonNode payload, int status) throws IOException {
        response.setStatus(status);
        response.setContentType(CONTENT_TYPE_JSON);
        setNoCacheHeaders(response);
        response.getWriter().write(MAPPER.writeValueAsString(payload));
    }

    private boolean isAllowedOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        // Requests without an Origin header are allowed, so clients that send no Origin can
        // connect.
        if (origin == null || origin.isBlank()) {
            return true;
        }

        try {
            String host = new URI(origin).getHost();
            if (host == null || host.isBlank()) {
                return false;
            }
            return "localhost".equalsIgnoreCase(host)
                    || "127.0.0.1".equals(host)
                    || "::1".equals(host);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // A date of zero is the epoch, so the response is already expired.
        response.setDateHeader("Expires", 0);
    }

    /**
     * Returns null when the node is null, the field is missing, or the field is not a string; for
     * example {"method":5} is reported as "Missing JSON-RPC method".
     */
    private static String textValue(JsonNode node, String fieldName) {
        JsonNode field = node == null ? null : node.get(fieldName);
        return field != null && field.isTextual() ? field.asText() : null;
    }

    /**
     * Wraps the held-open GET response for the manager. send and close are synchronized so that
     * messages from different threads do not interleave, and the volatile flag makes the closed
     * state visible to every thread.
     */
    private static final class AsyncEventStream implements DraivChannelMcpManager.EventStream {
        private final AsyncContext asyncContext;
        private final PrintWriter writer;
        private final String sessionId;
        private volatile boolean closed;

        private AsyncEventStream(AsyncContext asyncContext, PrintWriter writer, String sessionId) {
            this.asyncContext = asyncContext;
            this.writer = writer;
            this.sessionId = sessionId;
        }

        @Override
        public synchronized void send(JsonNode message) throws IOException {
            // Once closed, send throws, so the manager sees a dead stream instead of writing
            // nothing without notice.
            if (closed) {
                throw new IOException("SSE stream is already closed");
            }
            writer.write("id: ");
            writer.write(sessionId);
            writer.write("\nevent: message\ndata: ");
            writer.write(MAPPER.writeValueAsString(message));
            writer.write("\n\n");
            writer.flush();
            // PrintWriter hides I/O exceptions, so checkError is the only way to tell that a write
            // failed, for example after the client disconnects.
            if (writer.checkError()) {
                throw new IOException("SSE stream write failed (client disconnected)");
            }
        }

        @Override
        public synchronized void close() {
            // close can be called more than once, both by the listener and by the manager, but it
            // completes the context at most once.
            if (closed) {
                return;
            }
            closed = true;
            try {
                // The container may already have completed the context, and then complete throws
                // IllegalStateException, which is ignored.
                asyncContext.complete();
            } catch (IllegalStateException ignored) {
                // context already completed
            }
        }
    }
}
