/*
 * Requests an ephemeral client secret from the configured session URL, authenticating with the
 * bearer API key. It builds the session body from the configured model or an override, the voice
 * instructions, audio output with server VAD that never starts responses itself, and one function
 * tool per broker catalog entry. The JSON reply is reduced by wrapResponse to an envelope of
 * client_secret, model, calls_url, an optional expires_at and the full raw reply. A missing key
 * raises RealtimeDisabledException before any network call. Transport errors, parse errors and a
 * reply with no key all surface as RealtimeUpstreamException.
 */
package com.vaadin.draiv.ai.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.draiv.ai.presenter.PresenterInstructions;
import com.vaadin.draiv.ai.presenter.PresenterToolCatalog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * Mints OpenAI Realtime <em>client secrets</em> and assembles the {@code session}
 * payload (model, voice, instructions, VAD, and the shared tool catalogue).
 */
@Service
public class RealtimeSessionService {

    private static final Logger log = LoggerFactory.getLogger(RealtimeSessionService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RealtimeProperties properties;
    private final RealtimeToolBroker toolBroker;
    private final RestClient http;

    @Autowired
    public RealtimeSessionService(RealtimeProperties properties, RealtimeToolBroker toolBroker) {
        this(properties, toolBroker, RestClient.create());
    }

    /**
     * The package-private constructor accepts any RestClient; the public one supplies
     * RestClient.create().
     */
    RealtimeSessionService(RealtimeProperties properties, RealtimeToolBroker toolBroker, RestClient http) {
        this.properties = properties;
        this.toolBroker = toolBroker;
        this.http = http;
    }

    /**
     * Mints an ephemeral client secret with the configured default model.
     */
    public JsonNode mintSession() {
        return mintSession(null);
    }

    /**
     * Mints an ephemeral client secret, optionally overriding the realtime model.
     */
    public JsonNode mintSession(String modelOverride) {
        if (!properties.isEnabled()) {
            throw new RealtimeDisabledException("OPENAI_API_KEY is not configured");
        }
        ObjectNode body = buildSessionRequest(modelOverride);
        try {
            // retrieve() turns 4xx and 5xx replies into RestClientException subclasses, which the
            // first catch handles.
            String response = http.post()
                    .uri(properties.sessionUrl())
                    .header("Authorization", "Bearer " + properties.apiKey())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body.toString())
                    .retrieve()
                    .body(String.class);
            JsonNode raw = MAPPER.readTree(response);
            if (log.isInfoEnabled()) {
                log.info("OpenAI realtime mint ok; top-level keys: {}", topLevelKeys(raw));
            }
            return wrapResponse(raw);
        } catch (RestClientException e) {
            log.warn("OpenAI realtime session mint failed", e);
            throw new RealtimeUpstreamException("OpenAI session mint failed: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new RealtimeUpstreamException("Could not parse OpenAI response: " + e.getMessage(), e);
        }
    }

    /**
     * Distils the OpenAI response to a compact envelope for the client. Tolerant
     * to shape drift in OpenAI's response; the full upstream body is retained
     * under {@code raw} for diagnostics.
     */
    ObjectNode wrapResponse(JsonNode raw) {
        ObjectNode envelope = MAPPER.createObjectNode();
        // Tries four reply shapes in order and skips null or blank results. For example,
        // {"client_secret":{"value":"abc","expires_at":99}} yields key "abc" from the second
        // lookup and expires_at 99 from the nested fallback below.
        String key = firstNonBlank(
                raw.path("value").asText(null),
                raw.path("client_secret").path("value").asText(null),
                raw.path("client_secret").isTextual() ? raw.path("client_secret").asText(null) : null,
                raw.path("secret").asText(null));
        if (key == null) {
            log.warn("OpenAI mint response had no ephemeral key. Top-level keys: {}",
                    topLevelKeys(raw));
            // The cause is null because no exception triggered this; only key names and node types
            // go into the message, never values.
            throw new RealtimeUpstreamException(
                    "OpenAI response did not contain an ephemeral key; top-level keys: "
                            + topLevelKeys(raw), null);
        }
        envelope.put("client_secret", key);
        // Prefers the model echoed in session.model, then a top-level model, then the configured
        // model.
        envelope.put("model", firstNonBlank(
                raw.path("session").path("model").asText(null),
                raw.path("model").asText(null),
                properties.model()));
        envelope.put("calls_url", properties.callsUrl());
        // Zero means absent here: the top-level value wins, the nested client_secret value is the
        // fallback, and the field is omitted when both are missing.
        long exp = raw.path("expires_at").asLong(0);
        if (exp == 0) exp = raw.path("client_secret").path("expires_at").asLong(0);
        if (exp != 0) envelope.put("expires_at", exp);
        // The whole upstream reply, including the secret itself, is passed through to the caller
        // under raw.
        envelope.set("raw", raw);
        return envelope;
    }

    /**
     * Returns null when every candidate is null or blank, which wrapResponse treats as a missing
     * key.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    /**
     * Formats keys with node types only, such as {"value":"x","session":{}} giving "[value=STRING,
     * session=OBJECT]". A null or non-object node gives "[]".
     */
    private static String topLevelKeys(JsonNode node) {
        if (node == null || !node.isObject()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        node.properties().forEach(e -> {
            if (sb.length() > 1) sb.append(", ");
            sb.append(e.getKey()).append("=").append(e.getValue().getNodeType());
        });
        sb.append("]");
        return sb.toString();
    }

    ObjectNode buildSessionRequest() {
        return buildSessionRequest(null);
    }

    /**
     * A null or blank override falls back to the configured model, matching the controller's
     * optional request parameter.
     */
    ObjectNode buildSessionRequest(String modelOverride) {
        ObjectNode body = MAPPER.createObjectNode();
        ObjectNode session = body.putObject("session");
        session.put("type", "realtime");
        session.put("model",
                modelOverride == null || modelOverride.isBlank() ? properties.model() : modelOverride);
        session.put("instructions", instructions());

        ArrayNode outputModalities = session.putArray("output_modalities");
        outputModalities.add("audio");

        ObjectNode audio = session.putObject("audio");
        ObjectNode input = audio.putObject("input");
        // Server VAD without automatic responses: the server neither creates nor
        // interrupts responses on its own.
        ObjectNode turnDetection = input.putObject("turn_detection");
        turnDetection.put("type", "server_vad");
        turnDetection.put("create_response", false);
        turnDetection.put("interrupt_response", false);
        // Padding, silence length and threshold tune how the server marks the start and end of
        // speech.
        turnDetection.put("prefix_padding_ms", 300);
        turnDetection.put("silence_duration_ms", 700);
        turnDetection.put("threshold", 0.5);
        // idle_timeout_ms lets the server end quiet sessions on its side.
        turnDetection.put("idle_timeout_ms", 30000);

        ObjectNode output = audio.putObject("output");
        output.put("voice", properties.voice());

        // Tools iterate the shared catalogue, adapted to OpenAI's function-call shape
        // (flat {type,name,description,parameters}).
        ArrayNode tools = session.putArray("tools");
        // Produces one function tool per catalog spec, in catalog order; the spec's parameters
        // node is placed into the request as its JSON schema.
        for (PresenterToolCatalog.ToolSpec spec : toolBroker.catalog()) {
            ObjectNode tool = tools.addObject();
            tool.put("type", "function");
            tool.put("name", spec.name());
            tool.put("description", spec.description());
            tool.set("parameters", spec.parameters());
        }

        return body;
    }

    private static String instructions() {
        return PresenterInstructions.realtimeVoice();
    }

    /**
     * Thrown by mintSession when no API key is configured.
     */
    public static class RealtimeDisabledException extends RuntimeException {
        public RealtimeDisabledException(String message) {
            super(message);
        }
    }

    /**
     * Wraps transport failures, unparseable replies and replies lacking a key.
     */
    public static class RealtimeUpstreamException extends RuntimeException {
        public RealtimeUpstreamException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
