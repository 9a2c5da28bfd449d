/*
 * Exposes HTTP endpoints under /api/realtime for voice sessions: configuration status, minting
 * session secrets, reading, clearing and appending diagnostics, and running named tools. Every
 * handler returns a JSON string it has serialized itself with the shared MAPPER, and every error
 * body has the shape {"error": message}. Minting goes through RealtimeSessionService, and tool
 * calls go through RealtimeToolBroker. Both paths write entries into the shared
 * RealtimeDiagnostics buffer that the diagnostics endpoints expose. Status codes are 503 when no
 * key is configured, 502 on an upstream mint failure, 404 for an unknown tool, and 400 for bad
 * JSON or a failing tool.
 */
package com.vaadin.draiv.ai.realtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vaadin.draiv.session.DemoPrincipal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/realtime")
public class RealtimeController {

    /**
     * The Java time module with timestamps disabled makes Instant values, such as each diagnostic
     * entry's time, serialize as ISO-8601 text rather than as numbers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private static final Logger log = LoggerFactory.getLogger(RealtimeController.class);

    private final RealtimeProperties properties;
    private final RealtimeSessionService sessions;
    private final RealtimeToolBroker broker;
    private final RealtimeDiagnostics diagnostics;

    public RealtimeController(RealtimeProperties properties,
                              RealtimeSessionService sessions,
                              RealtimeToolBroker broker,
                              RealtimeDiagnostics diagnostics) {
        this.properties = properties;
        this.sessions = sessions;
        this.broker = broker;
        this.diagnostics = diagnostics;
    }

    /**
     * Reads only local configuration and never calls upstream, so it answers even when realtime is
     * disabled, reporting enabled=false.
     */
    @GetMapping(value = "/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> status() {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("enabled", properties.isEnabled());
        body.put("model", properties.model());
        body.put("voice", properties.voice());
        body.put("idleTimeoutSeconds", properties.idleTimeoutSeconds());
        return ResponseEntity.ok(stringify(body));
    }

    /**
     * Checks the key first, so a missing key gives a JSON 503 and the service's
     * RealtimeDisabledException, which is not caught here, is not reached. A blank or absent model
     * parameter makes the service use the configured model.
     */
    @PostMapping(value = "/session", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> mintSession(
            @RequestParam(value = "model", required = false) String model) {
        if (!properties.isEnabled()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorString("OPENAI_API_KEY not configured"));
        }
        try {
            // Recorded before the upstream call, so an attempt appears in diagnostics even when
            // minting then fails. The model is appended only when one was given.
            diagnostics.record("session.mint.request",
                    "Minting OpenAI realtime session"
                            + (model == null || model.isBlank() ? "" : " (model=" + model + ")"));
            return ResponseEntity.ok(stringify(sessions.mintSession(model)));
        } catch (RealtimeSessionService.RealtimeUpstreamException e) {
            diagnostics.record("session.mint.failure", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorString(e.getMessage()));
        }
    }

    @GetMapping(value = "/diagnostics", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> diagnostics() {
        // recent() hands back a copy of the buffer, oldest first, which is turned into a JSON
        // array of entries.
        return ResponseEntity.ok(stringify(MAPPER.valueToTree(diagnostics.recent())));
    }

    @DeleteMapping(value = "/diagnostics", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> clearDiagnostics() {
        // Only the entries are dropped; the sequence counter keeps counting, so later entries do
        // not restart at 1.
        diagnostics.clear();
        ObjectNode ok = MAPPER.createObjectNode();
        ok.put("status", "cleared");
        return ResponseEntity.ok(stringify(ok));
    }

    @PostMapping(value = "/diagnostics", consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> appendDiagnostics(@RequestBody(required = false) String body) {
        JsonNode node;
        try {
            // An absent or blank body is treated as an empty object, so it is still recorded, as a
            // bare "browser.event".
            node = body == null || body.isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        } catch (JsonProcessingException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorString("Invalid diagnostic JSON: " + e.getMessage()));
        }
        // A missing type falls back to "browser.event". When there is no detail field, the whole
        // body becomes the detail. For example, {"type":"mic.start","detail":{"x":1}} records type
        // mic.start with detail {"x":1}, while {"foo":1} records browser.event with detail
        // {"foo":1}.
        String type = node.path("type").asText("browser.event");
        JsonNode detail = node.path("detail");
        diagnostics.record(type, detail.isMissingNode() ? node : detail);
        ObjectNode ok = MAPPER.createObjectNode();
        ok.put("status", "recorded");
        return ResponseEntity.ok(stringify(ok));
    }

    @PostMapping(value = "/tool/{name}", consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> invokeTool(@PathVariable String name,
            @RequestHeader(value = "X-Draiv-Demo-Principal", required = false) String demoPrincipal,
            @RequestBody(required = false) String argsJson) {
        // The tool name is checked before the arguments are parsed, so an unknown tool with
        // malformed JSON gets 404, not 400.
        if (!broker.knows(name)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorString("Unknown realtime tool: " + name));
        }
        JsonNode args;
        try {
            args = argsJson == null || argsJson.isBlank()
                    ? MAPPER.createObjectNode()
                    : MAPPER.readTree(argsJson);
        } catch (JsonProcessingException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorString("Invalid JSON arguments: " + e.getMessage()));
        }
        try {
            ObjectNode start = MAPPER.createObjectNode();
            start.put("name", name);
            start.set("args", args);
            // The request entry is written before invocation, so a failing tool leaves a
            // tool.request entry followed by a tool.failure entry.
            diagnostics.record("tool.request", start);
            // The optional X-Draiv-Demo-Principal header value, which is null when absent, is
            // handed to DemoPrincipal.withCurrent around the broker call.
            JsonNode result = DemoPrincipal.withCurrent(demoPrincipal, () -> broker.invoke(name, args));
            ObjectNode done = MAPPER.createObjectNode();
            done.put("name", name);
            done.set("result", result);
            diagnostics.record("tool.result", done);
            // The body is the tool's own JSON result, not wrapped in an envelope.
            return ResponseEntity.ok(stringify(result));
        } catch (RuntimeException e) {
            // Any runtime failure from the tool or the diagnostics calls ends here. When the
            // exception has no message, its simple class name is used as the error text.
            log.warn("Realtime tool '{}' failed: {} (args={})", name, e.getMessage(), args, e);
            ObjectNode failure = MAPPER.createObjectNode();
            failure.put("name", name);
            failure.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            failure.set("args", args);
            diagnostics.record("tool.failure", failure);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorString(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private static String stringify(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            // This fallback is built by hand because the mapper itself failed. Double quotes in
            // the message are backslash-escaped before embedding.
            return "{\"error\":\"serialisation failed: " + e.getMessage().replace("\"", "\\\"") + "\"}";
        }
    }

    private static String errorString(String message) {
        ObjectNode node = MAPPER.createObjectNode();
        // A null message becomes an empty string, so the "error" field is always a JSON string.
        node.put("error", message == null ? "" : message);
        return stringify(node);
    }
}
