/*
 * Exercises the annotation channel end to end through DraivChannelMcpFilter and
 * DraivChannelMcpManager using mock servlet requests. Each test calls start to build both over an
 * annotation file in a temporary directory, then sends JSON-RPC messages as a client would.
 * Initialize returns a session id header that later requests carry, and tool replies arrive as one
 * SSE event. The tests cover saving and listing annotations without losing the file's other keys,
 * refusing foreign origins and unknown sessions, and the rule that pushed events reach a session
 * only after it is initialized and has an open GET stream.
 */
package com.vaadin.draiv.agent.mcp.channel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.draiv.annotations.AnnotationStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

/** The annotation channel as an MCP client reaches it: JSON-RPC over HTTP on one path. */
class DraivChannelMcpFilterTest {

    /**
     * One shared mapper parses both the replies and the annotation file on disk.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path tmp;

    private DraivChannelMcpManager manager;
    private DraivChannelMcpFilter filter;

    private void start() throws Exception {
        // The file is seeded with an unrelated key so a test can check that saving annotations
        // keeps it.
        Files.writeString(tmp.resolve("vaadin-copilot.json"), "{\"theme\":\"kept\"}");
        manager = new DraivChannelMcpManager(new AnnotationStore(tmp.resolve("vaadin-copilot.json").toString()));
        filter = new DraivChannelMcpFilter(manager);
    }

    /**
     * Builds a request on the channel path and runs it through the filter. The chain is a mock, so
     * the response shows only what the filter wrote itself. A null session, origin or body leaves
     * that header or content out.
     */
    private MockHttpServletResponse send(String method, String sessionId, String origin, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, DraivChannelMcpConfiguration.CHANNEL_PATH);
        // The request is marked async-capable, as a servlet container would mark it, because
        // replies on this path may be streamed.
        request.setAsyncSupported(true);
        if (sessionId != null) {
            request.addHeader("Mcp-Session-Id", sessionId);
        }
        if (origin != null) {
            request.addHeader("Origin", origin);
        }
        if (body != null) {
            request.setContent(body.getBytes());
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response;
    }

    private String initialize() throws Exception {
        // Initialize carries a localhost origin, which the filter accepts. The server name in the
        // result and the session id header are what later calls depend on.
        MockHttpServletResponse response = send("POST", null, "http://localhost:8080", """
                {"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18","clientInfo":{"name":"cli"}}}""");
        assertThat(response.getStatus()).isEqualTo(200);
        assertThat(JSON.readTree(response.getContentAsString()).at("/result/serverInfo/name").asText()).isEqualTo("draiv-channel");
        return response.getHeader("Mcp-Session-Id");
    }

    /** The JSON-RPC result of a reply sent as one SSE event. */
    private static JsonNode sseResult(MockHttpServletResponse response) throws Exception {
        String body = response.getContentAsString();
        // Skips past the first "data: " marker, six characters long, and parses the rest as the
        // JSON-RPC message. The body is therefore expected to hold a single event.
        return JSON.readTree(body.substring(body.indexOf("data: ") + 6).strip()).path("result");
    }

    @Test
    void a_client_saves_an_annotation_then_lists_it_and_the_file_keeps_its_other_keys() throws Exception {
        start();
        String session = initialize();

        // Tool calls carry the session from initialize and no origin header. Both calls go to the
        // draiv_annotations tool and differ only in their action.
        JsonNode saved = sseResult(send("POST", session, null, """
                {"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"draiv_annotations","arguments":
                {"action":"save","annotation":{"text":"Move Create below the grid","viewPath":"/tasks"}}}}"""));
        JsonNode listed = sseResult(send("POST", session, null, """
                {"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"draiv_annotations","arguments":
                {"action":"list","viewPath":"/tasks"}}}"""));

        assertThat(saved.has("isError")).isFalse();
        assertThat(saved.at("/structuredContent/annotation/id").asText()).isNotBlank();
        assertThat(listed.at("/structuredContent/count").asInt()).isEqualTo(1);
        assertThat(listed.at("/structuredContent/annotations/0/text").asText()).isEqualTo("Move Create below the grid");
        // Reads the file straight from disk to show that the save was written and that the seeded
        // theme key survived.
        JsonNode file = JSON.readTree(tmp.resolve("vaadin-copilot.json").toFile());
        assertThat(file.path("theme").asText()).isEqualTo("kept");
        assertThat(file.toString()).contains("Move Create below the grid");
    }

    @Test
    void requests_from_a_foreign_origin_or_an_unknown_session_are_refused() throws Exception {
        start();

        MockHttpServletResponse foreign = send("POST", null, "https://attacker.example", """
                {"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18"}}""");
        MockHttpServletResponse unknown = send("POST", "nope", null, """
                {"jsonrpc":"2.0","id":1,"method":"tools/list"}""");

        // A foreign origin gets 403, while a session id the manager never issued gets 400 with its
        // own message.
        assertThat(foreign.getStatus()).isEqualTo(403);
        assertThat(unknown.getStatus()).isEqualTo(400);
        assertThat(unknown.getContentAsString()).contains("Unknown MCP session");
    }

    @Test
    void annotation_events_reach_a_session_only_once_it_is_initialized_and_streaming() throws Exception {
        start();
        String session = initialize();

        // Sent after initialize but before the initialized notification and before any GET stream,
        // so nothing can be delivered yet.
        DraivChannelMcpManager.ChannelDispatchResult before = manager.sendAddressAnnotations("/tasks", List.of());
        send("POST", session, null, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        // The GET opens the session's event stream, and the later event is written into this mock
        // response's body.
        MockHttpServletResponse stream = send("GET", session, null, null);
        DraivChannelMcpManager.ChannelDispatchResult after = manager.sendAddressAnnotations("/tasks", List.of());

        assertThat(before.delivered()).isFalse();
        assertThat(before.message()).isEqualTo("No connected MCP client is listening on the Draiv Channel");
        assertThat(after.delivered()).isTrue();
        assertThat(after.sessionId()).isEqualTo(session);
        assertThat(stream.getContentAsString()).contains("\"event_type\":\"address_annotations\"");
    }

    @Test
    void a_stream_whose_send_fails_is_dropped_and_listeners_hear_no_client_is_ready() throws Exception {
        start();
        List<Boolean> heard = new ArrayList<>();
        // Each time the connection state changes, the listener records whether a ready session
        // exists. The expected true then false means one notice when the stream attached and one
        // when the failing stream was dropped.
        manager.addConnectionListener(() -> heard.add(manager.hasReadySession()));
        String session = manager.createSession("2025-06-18", "cli");
        manager.markInitialized(session);
        // Its send always throws, as a write to a closed connection would.
        manager.attachStream(session, new DraivChannelMcpManager.EventStream() {
            public void send(JsonNode event) throws IOException { throw new IOException("Broken pipe"); }
            public void close() { }
        });

        DraivChannelMcpManager.ChannelDispatchResult result = manager.sendAddressAnnotations("/tasks", List.of());

        assertThat(result.delivered()).isFalse();
        assertThat(heard).containsExactly(true, false);
    }
}
