/*
 * Serves an MCP endpoint over HTTP using JSON-RPC messages: POST carries client requests, GET
 * opens a held-open SSE stream for server-pushed messages, and DELETE ends a session. Every
 * request first passes an Origin check. An initialize POST creates a session in the manager and
 * returns its id in the Mcp-Session-Id header, and later POST and GET requests must send that
 * header back or they are rejected. Successful ping, tools/list and tools/call replies go out as
 * one SSE event, while errors and the initialize reply go out as plain JSON. The single tool,
 * draiv_annotations, passes list, save and delete actions to the manager and wraps what the
 * manager returns as both text and structured content.
 */
package com.vaadin.draiv.agent.mcp.channel;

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

    static final String SERVER_NAME = "draiv-channel";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SESSION_HEADER = "Mcp-Session-Id";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_SSE =
            "text/event-stream;charset=UTF-8";
    /**
     * Only an exact match counts: initialize echoes the requested version back unchanged, and any
     * other version is rejected with -32602 rather than negotiated down.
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
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests are passed through untouched.
        if (!(req instanceof HttpServletRequest request)
                || !(res instanceof HttpServletResponse response)) {
            chain.doFilter(req, res);
            return;
        }

        // The Origin check runs before method dispatch, so GET, POST and DELETE are all refused
        // from a disallowed origin.
        if (!isAllowedOrigin(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Origin is not allowed for the Draiv Channel MCP endpoint");
            return;
        }

        // Upper-casing makes the method match case-insensitive.
        switch (request.getMethod().toUpperCase(Locale.ROOT)) {
            case "GET" -> handleGet(request, response);
            case "POST" -> handlePost(request, response);
            case "DELETE" -> handleDelete(request, response);
            default -> response.sendError(
                    HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "Unsupported method for the Draiv Channel MCP endpoint");
        }
    }

    // Opens a held-open SSE stream for the session and attaches it to the
    // manager so that server-initiated messages can be pushed to the client.
    private void handleGet(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String sessionId = request.getHeader(SESSION_HEADER);
        if (sessionId == null || !manager.hasSession(sessionId)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Unknown MCP session");
            return;
        }

        // startAsync keeps the response open after doFilter returns; a timeout of 0 disables the
        // container timeout, so the stream lasts until it is completed, errors, or the client goes
        // away.
        AsyncContext asyncContext = request.startAsync(request, response);
        asyncContext.setTimeout(0);

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_SSE);
        setNoCacheHeaders(response);
        response.setHeader("Connection", "keep-alive");
        PrintWriter writer = response.getWriter();
        // A line starting with a colon is an SSE comment that clients ignore; flushing it commits
        // the headers so the client sees the stream open at once.
        writer.write(": connected\n\n");
        writer.flush();

        AsyncEventStream stream = new AsyncEventStream(asyncContext, writer,
                sessionId);
        // onComplete only detaches because the context has already finished, while timeout and
        // error also close the stream so the context gets completed; close is guarded by the
        // closed flag, so calling it more than once does no harm.
        asyncContext.addListener(new AsyncListener() {
            @Override
            public void onComplete(AsyncEvent event) {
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
                // Nothing to do.
            }
        });
        // Attached only after the listener is in place, so a stream that the manager can reach
        // always has detach handling.
        manager.attachStream(sessionId, stream);
    }

    private void handleDelete(HttpServletRequest request,
            HttpServletResponse response) {
        // A missing header is ignored, and the reply is still 204 with no body.
        String sessionId = request.getHeader(SESSION_HEADER);
        if (sessionId != null) {
            manager.closeSession(sessionId);
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private void handlePost(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        JsonNode payload;
        try {
            // Malformed JSON is answered with a plain servlet error, not a JSON-RPC error; an
            // empty body yields a null or non-object node and fails the check below instead.
            payload = MAPPER.readTree(request.getInputStream());
        } catch (IOException ex) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid JSON body");
            return;
        }

        if (payload == null || !payload.isObject()) {
            writeJsonRpcError(response, null, -32600,
                    "MCP requests must be JSON objects",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        ObjectNode requestObject = (ObjectNode) payload;
        String method = textValue(requestObject, "method");
        // The id is kept as a raw node, so a numeric id 7 or a string id "7" is echoed back with
        // its own type.
        JsonNode id = requestObject.get("id");
        if (method == null) {
            writeJsonRpcError(response, id, -32600,
                    "Missing JSON-RPC method",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // initialize is the only method accepted without an existing session header.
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

        // Notifications get 202 with no body, because JSON-RPC notifications expect no reply.
        if ("notifications/initialized".equals(method)) {
            manager.markInitialized(sessionId);
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            return;
        }

        if ("ping".equals(method)) {
            writeSseJsonRpcResult(request, response, sessionId, id,
                    MAPPER.createObjectNode());
            return;
        }

        if ("tools/list".equals(method)) {
            writeSseJsonRpcResult(request, response, sessionId, id,
                    createToolsListResult());
            return;
        }

        // A RuntimeException from the manager becomes JSON-RPC error -32000 with HTTP 500, while
        // tool-level failures from toolError come back as a normal result with isError set.
        if ("tools/call".equals(method)) {
            try {
                ObjectNode result = handleToolCall(requestObject.path("params"));
                writeSseJsonRpcResult(request, response, sessionId, id, result);
            } catch (RuntimeException ex) {
                writeJsonRpcError(response, id, -32000, ex.getMessage(),
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        }

        // Other client notifications are acknowledged and ignored.
        if (method.startsWith("notifications/")) {
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            return;
        }

        // Anything else, including an unknown request that is not a notification, gets -32601 with
        // HTTP 404.
        writeJsonRpcError(response, id, -32601,
                "Unknown MCP method " + method,
                HttpServletResponse.SC_NOT_FOUND);
    }

    private void handleInitialize(ObjectNode requestObject,
            HttpServletResponse response) throws IOException {
        JsonNode id = requestObject.get("id");
        JsonNode params = requestObject.path("params");
        String requestedProtocolVersion = textValue(params, "protocolVersion");
        if (requestedProtocolVersion == null) {
            writeJsonRpcError(response, id, -32602,
                    "initialize requires params.protocolVersion",
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (!SUPPORTED_PROTOCOL_VERSIONS.contains(
                requestedProtocolVersion)) {
            writeJsonRpcError(response, id, -32602,
                    "Unsupported protocol version "
                            + requestedProtocolVersion,
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // clientInfo.name is optional; when it is absent or not a string, null is passed to the
        // manager.
        String clientName = textValue(params.path("clientInfo"), "name");
        String sessionId = manager.createSession(requestedProtocolVersion,
                clientName);
        // The session header must be set before writeJsonRpcResult writes the body, because
        // headers cannot change once the response is committed.
        response.setHeader(SESSION_HEADER, sessionId);
        writeJsonRpcResult(response, id,
                createInitializeResult(requestedProtocolVersion),
                HttpServletResponse.SC_OK);
    }

    /**
     * A missing params gives a missing node, so textValue returns null and the reply reads
     * "Unknown tool null"; argument problems come back as tool errors, not protocol errors.
     */
    private ObjectNode handleToolCall(JsonNode params) {
        String toolName = textValue(params, "name");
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

        // list and get are the same operation, and so are save and update; viewPath is null when
        // it is absent, which is passed to the manager as is.
        ObjectNode result = switch (action) {
            case "list", "get" -> manager.listAnnotations(
                    textValue(arguments, "viewPath"));
            case "save", "update" -> {
                JsonNode annotationNode = arguments.get("annotation");
                // A missing, array or string annotation value fails the instanceof test and gets a
                // tool error.
                yield annotationNode instanceof ObjectNode annotationObject
                        ? manager.saveAnnotation(annotationObject)
                        : toolError("draiv_annotations.save requires an annotation object");
            }
            case "delete" -> {
                String annotationId = textValue(arguments, "id");
                // A blank id such as "  " is rejected the same way as a missing one.
                yield annotationId == null || annotationId.isBlank()
                        ? toolError("draiv_annotations.delete requires an id")
                        : manager.deleteAnnotation(annotationId);
            }
            default -> toolError("Unsupported draiv_annotations action "
                    + action);
        };

        // The error flag is read back from the result itself: toolError("x") builds
        // {"error":true,"message":"x"}, so isError is true; a result without an error field
        // defaults to false.
        return wrapToolResult(result, result.path("error").asBoolean(false));
    }

    private ObjectNode createInitializeResult(String protocolVersion) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("protocolVersion", protocolVersion);

        ObjectNode serverInfo = result.putObject("serverInfo");
        serverInfo.put("name", SERVER_NAME);
        serverInfo.put("version", "0.1.0");

        // The empty tools object advertises tool support; the experimental entry declares the
        // channel capability that the instructions below refer to.
        ObjectNode capabilities = result.putObject("capabilities");
        capabilities.putObject("tools");
        ObjectNode experimental = capabilities.putObject("experimental");
        experimental.putObject("claude/channel");

        result.put("instructions",
                "Messages can arrive as <channel source=\""
                        + SERVER_NAME + "\" ...>. "
                        + "When the Draiv app asks you to address annotations, "
                        + "review the workspace, make the requested UI changes, "
                        + "and use the `draiv_annotations` tool to update or "
                        + "remove addressed annotations stored in "
                        + "vaadin-copilot.json.");
        return result;
    }

    private ObjectNode createToolsListResult() {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode tools = result.putArray("tools");
        ObjectNode tool = tools.addObject();
        tool.put("name", "draiv_annotations");
        tool.put("title", "Manage Draiv annotations");
        tool.put("description",
                "List, save, or delete Draiv stakeholder annotations stored in "
                        + "vaadin-copilot.json"
                        + " (Vaadin Copilot Comments shape).");
        tool.set("inputSchema", createAnnotationsToolInputSchema());
        return result;
    }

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
        annotation.put("description", "Annotation object to save. Fields: id, text, viewPath, selections[] ({component, treePath, source?, anchor?}). Missing id/createdAt/updatedAt values are generated.");
        annotation.put("additionalProperties", true);

        ArrayNode required = schema.putArray("required");
        required.add("action");
        return schema;
    }

    private ObjectNode toolError(String message) {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("error", true);
        error.put("message", message);
        return error;
    }

    /**
     * The same result is sent twice: as pretty-printed text for clients that read only content,
     * and unchanged as structuredContent; isError is left out entirely when false.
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
     * Answers one POST as a single SSE event and then ends the response; the 30-second timeout
     * bounds the async context in case complete is never reached.
     */
    private void writeSseJsonRpcResult(HttpServletRequest request,
            HttpServletResponse response, String sessionId, JsonNode id,
            JsonNode result) throws IOException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("jsonrpc", "2.0");
        // Requests without an id get a reply with no id field.
        if (id != null) {
            payload.set("id", id);
        }
        payload.set("result", result);

        AsyncContext asyncContext = request.startAsync(request, response);
        asyncContext.setTimeout(30_000);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_SSE);
        setNoCacheHeaders(response);
        PrintWriter writer = response.getWriter();
        // The SSE id line carries the session id, not the JSON-RPC request id, which travels
        // inside the data payload.
        writer.write("id: ");
        writer.write(sessionId);
        writer.write("\nevent: message\ndata: ");
        writer.write(MAPPER.writeValueAsString(payload));
        writer.write("\n\n");
        writer.flush();
        // Completing right after one event closes the POST response, unlike the held-open GET
        // stream.
        asyncContext.complete();
    }

    private void writeJsonRpcResult(HttpServletResponse response, JsonNode id,
            JsonNode result, int status) throws IOException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("jsonrpc", "2.0");
        if (id != null) {
            payload.set("id", id);
        }
        payload.set("result", result);
        writeJson(response, payload, status);
    }

    private void writeJsonRpcError(HttpServletResponse response, JsonNode id,
            int code, String message, int status) throws IOException {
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

    private void writeJson(HttpServletResponse response, JsonNode payload,
            int status) throws IOException {
        response.setStatus(status);
        response.setContentType(CONTENT_TYPE_JSON);
        setNoCacheHeaders(response);
        response.getWriter().write(MAPPER.writeValueAsString(payload));
    }

    private boolean isAllowedOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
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
                    || "::1".equals(host)
                    || host.equalsIgnoreCase(request.getLocalAddr());
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    private static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control",
                "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // An Expires date of 0 is the epoch, which marks the response as already expired.
        response.setDateHeader("Expires", 0L);
    }

    /**
     * Returns null for a null node, a missing field, or a non-string value, so a numeric field
     * such as 5 counts as absent.
     */
    private static String textValue(JsonNode node, String fieldName) {
        JsonNode field = node == null ? null : node.get(fieldName);
        return field != null && field.isTextual() ? field.asText() : null;
    }

    /**
     * Wraps the async context of one GET request so the manager can push events to it; send and
     * close are synchronized so that concurrent pushes cannot interleave the lines of two events.
     */
    private static final class AsyncEventStream
            implements DraivChannelMcpManager.EventStream {

        private final AsyncContext asyncContext;
        private final PrintWriter writer;
        private final String sessionId;
        /**
         * Volatile so that a close on one thread is seen by later sends on other threads.
         */
        private volatile boolean closed;

        private AsyncEventStream(AsyncContext asyncContext, PrintWriter writer,
                String sessionId) {
            this.asyncContext = asyncContext;
            this.writer = writer;
            this.sessionId = sessionId;
        }

        @Override
        public synchronized void send(JsonNode message) throws IOException {
            if (closed) {
                throw new IOException("SSE stream is already closed");
            }
            writer.write("id: ");
            writer.write(sessionId);
            writer.write("\nevent: message\ndata: ");
            writer.write(MAPPER.writeValueAsString(message));
            writer.write("\n\n");
            writer.flush();
            // PrintWriter swallows I/O errors, so checkError is the only sign of a disconnected
            // client; turning it into an IOException lets the caller detach the stream.
            if (writer.checkError()) {
                throw new IOException("SSE stream write failed (client disconnected)");
            }
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            // Marked closed before completing, so later sends fail fast even if complete throws.
            closed = true;
            try {
                asyncContext.complete();
            } catch (IllegalStateException ignored) {
                // The async context was already completed or timed out.
            }
        }
    }
}
