/*
 * Starts the whole example on a random port, with scripts stored under target/test-scripts, and
 * checks it over real HTTP. One test performs an MCP initialize and reuses the Mcp-Session-Id
 * header it returns to list the tools. It then asks for a realtime session and loads /tasks. The
 * other test saves a script, runs it as a macro, and saves again after the run.
 */
package com.vaadin.draiv.example;

import com.vaadin.draiv.headless.MacroJob;
import com.vaadin.draiv.headless.MacroJobRunner;
import com.vaadin.draiv.headless.RunAsPrincipal;
import com.vaadin.draiv.headless.RunRecord;
import com.vaadin.draiv.script.Script;
import com.vaadin.draiv.script.ScriptStore;
import com.vaadin.draiv.script.Step;
import com.vaadin.draiv.session.DemoPrincipal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The start: the example app comes up with the library wired as a host wires it, serves MCP at
 * /VAADIN/mcp with the capability tools, and without an API key says AI is off.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "draiv.scripts.path=target/test-scripts")
class ExampleApplicationTest {

    @LocalServerPort
    int port;

    @Autowired
    MacroJobRunner macros;

    @Autowired
    ScriptStore scripts;

    @Test
    void serves_mcp_and_the_realtime_endpoints() {
        // The error handler does nothing, so a 503 comes back as a ResponseEntity instead of an
        // exception, which the realtime check below depends on.
        RestClient http = RestClient.builder().baseUrl("http://localhost:" + port)
                .defaultStatusHandler(HttpStatusCode::isError, (request, response) -> { })
                .build();
        ResponseEntity<String> init = http.post().uri("/VAADIN/mcp").contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON, MediaType.TEXT_EVENT_STREAM)
                .body("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                        + "\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}")
                .retrieve().toEntity(String.class);
        // tools/list must carry the session id that initialize returned in this header, so the two
        // MCP calls must run in this order.
        String session = init.getHeaders().getFirst("Mcp-Session-Id");
        String tools = http.post().uri("/VAADIN/mcp").contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON, MediaType.TEXT_EVENT_STREAM).header("Mcp-Session-Id", session)
                .body("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}").retrieve().body(String.class);
        ResponseEntity<String> mint = http.post().uri("/api/realtime/session").retrieve().toEntity(String.class);

        assertThat(init.getBody()).contains("\"serverInfo\":{\"name\":\"draiv-example\"");
        // Both "inspect" and "apply_many" must appear among the tools listed for this session.
        assertThat(tools).contains("\"name\":\"inspect\"").contains("\"name\":\"apply_many\"");
        // With no API key configured, minting a realtime session answers 503.
        assertThat(mint.getStatusCode().value()).isEqualTo(503);
        assertThat(http.get().uri("/tasks").retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(200);
    }

    /** A macro run's headless TasksView is closed after the run and must leave no store listener behind. */
    @Test
    void saving_after_a_macro_run_reaches_no_closed_view() throws Exception {
        RestClient.create("http://localhost:" + port).get().uri("/tasks").retrieve().toBodilessEntity();
        scripts.save(new Script("open-tasks", null, List.of(), List.of(new Step.Navigate("tasks"))));
        // Waits up to 30 seconds for the run record; if the run has not finished by then, get
        // throws and the test fails.
        RunRecord run = macros.submit(new MacroJob("open-tasks", Map.of(), RunAsPrincipal.namedUser(DemoPrincipal.ID)),
                RunRecord.Trigger.MANUAL).get(30, TimeUnit.SECONDS);

        // This save fires the store's change event after the run's headless TasksView has closed.
        // If that view's listener were still registered, the event would reach it; the test
        // expects the save to complete and be listed.
        scripts.save(new Script("after-run", null, List.of(), List.of(new Step.Navigate("tasks"))));

        assertThat(run.status()).isEqualTo(RunRecord.Status.SUCCESS);
        assertThat(scripts.list()).contains("after-run");
    }
}
