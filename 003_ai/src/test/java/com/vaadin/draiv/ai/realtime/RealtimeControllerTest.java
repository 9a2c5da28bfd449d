/*
 * Tests RealtimeController with a real RealtimeToolBroker over the WhoAmI tool and a
 * RealtimeSessionService whose RestClient is bound to a MockRestServiceServer. Minting posts to
 * the configured client-secrets URL with the API key as a bearer token. The controller turns the
 * upstream answer into an envelope holding the secret, model, expiry and calls URL, and an empty
 * key gives 503 instead. Tool calls go through the broker and run as the principal passed in, and
 * an unknown tool name gives 404.
 */
package com.vaadin.draiv.ai.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.draiv.ai.presenter.PresenterToolCatalog;
import com.vaadin.draiv.ai.presenter.TextPresenterServiceTest;

import org.junit.jupiter.api.Test;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestClient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

/** The realtime endpoints: a minted session comes back as the client envelope; tools run as the caller. */
class RealtimeControllerTest {

    private static final String SESSIONS = "http://upstream.test/v1/realtime/client_secrets";

    /**
     * The broker is built from a PresenterToolCatalog, the catalog type the text presenter takes,
     * here holding only whoami.
     */
    private final RealtimeToolBroker broker = new RealtimeToolBroker(new PresenterToolCatalog(
            MethodToolCallbackProvider.builder().toolObjects(new TextPresenterServiceTest.WhoAmI()).build()));

    private RealtimeController controller(String apiKey, RestClient http) {
        // The fourth and fifth arguments are the upstream URLs the tests match against; the
        // envelope's calls_url comes from the fifth.
        RealtimeProperties properties = new RealtimeProperties(apiKey, "gpt-realtime", "marin", SESSIONS,
                "http://upstream.test/v1/realtime/calls", 300);
        return new RealtimeController(properties, new RealtimeSessionService(properties, broker, http), broker,
                new RealtimeDiagnostics());
    }

    @Test
    void a_minted_session_is_answered_with_the_client_envelope() throws Exception {
        RestClient.Builder http = RestClient.builder();
        // The mock server is bound to the builder before build, so every request from the built
        // client is checked against the expectations below.
        MockRestServiceServer upstream = MockRestServiceServer.bindTo(http).build();
        upstream.expect(requestTo(SESSIONS)).andExpect(method(HttpMethod.POST))
                .andExpect(header("Authorization", "Bearer sk-test"))
                .andRespond(withSuccess("{\"value\":\"ek_123\",\"expires_at\":1900000000,"
                        + "\"session\":{\"type\":\"realtime\",\"model\":\"gpt-realtime-mini\"}}", MediaType.APPLICATION_JSON));

        // The envelope takes client_secret from value and the model from the nested session. The
        // reported model is therefore the upstream one, gpt-realtime-mini, not the configured
        // gpt-realtime.
        ResponseEntity<String> reply = controller("sk-test", http.build()).mintSession(null);

        JsonNode envelope = new ObjectMapper().readTree(reply.getBody());
        assertThat(reply.getStatusCode().value()).isEqualTo(200);
        assertThat(envelope.path("client_secret").asText()).isEqualTo("ek_123");
        assertThat(envelope.path("model").asText()).isEqualTo("gpt-realtime-mini");
        assertThat(envelope.path("expires_at").asLong()).isEqualTo(1900000000L);
        assertThat(envelope.path("calls_url").asText()).isEqualTo("http://upstream.test/v1/realtime/calls");
        // verify fails if the expected POST was never made.
        upstream.verify();
    }

    @Test
    void without_a_key_realtime_is_disabled() {
        // An empty key gives 503 with a message naming the missing variable.
        ResponseEntity<String> reply = controller("", RestClient.create()).mintSession(null);

        assertThat(reply.getStatusCode().value()).isEqualTo(503);
        assertThat(reply.getBody()).contains("OPENAI_API_KEY not configured");
    }

    @Test
    void a_tool_runs_as_the_caller_named_in_the_header() {
        RealtimeController controller = controller("sk-test", RestClient.create());

        // The tool's string result comes back in JSON form, so it keeps its quotes. A name with no
        // matching tool gives 404 even without a caller.
        assertThat(controller.invokeTool("whoami", "demo-user/s1/ui-2", "{}").getBody()).isEqualTo("\"demo-user/s1/ui-2\"");
        assertThat(controller.invokeTool("nope", null, "{}").getStatusCode().value()).isEqualTo(404);
    }
}
