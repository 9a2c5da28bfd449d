/*
 * Holds the realtime voice configuration: API key, model, voice, the secret-minting and calls
 * URLs, and an idle timeout. Spring builds it through the @Autowired constructor, filling each
 * value from openai.* properties with defaults. The stored key is chosen by
 * TextPresenterProperties.resolveKey from openai.api-key and spring.ai.openai.api-key. isEnabled
 * is the gate that the controller and RealtimeSessionService check before minting.
 */
package com.vaadin.draiv.ai.realtime;

import com.vaadin.draiv.ai.presenter.TextPresenterProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RealtimeProperties {

    private final String apiKey;

    private final String model;

    private final String voice;

    private final String sessionUrl;

    private final String callsUrl;

    private final int idleTimeoutSeconds;

    /**
     * Builds the properties without a Spring AI key by passing an empty string as that second
     * source.
     */
    public RealtimeProperties(String apiKey,
                              String model,
                              String voice,
                              String sessionUrl,
                              String callsUrl,
                              int idleTimeoutSeconds) {
        this(apiKey, model, voice, sessionUrl, callsUrl, idleTimeoutSeconds, "");
    }

    @Autowired
    public RealtimeProperties(@Value("${openai.api-key:}") String apiKey,
                              @Value("${openai.realtime.model:gpt-realtime}") String model,
                              @Value("${openai.realtime.voice:marin}") String voice,
                              @Value("${openai.realtime.session-url:https://api.openai.com/v1/realtime/client_secrets}")
                              String sessionUrl,
                              @Value("${openai.realtime.calls-url:https://api.openai.com/v1/realtime/calls}")
                              String callsUrl,
                              @Value("${openai.realtime.idle-timeout-seconds:300}") int idleTimeoutSeconds,
                              @Value("${spring.ai.openai.api-key:}") String springAiApiKey) {
        // The key is whichever value resolveKey selects from the two sources; the result is stored
        // as is and checked only by isEnabled.
        this.apiKey = TextPresenterProperties.resolveKey(apiKey, springAiApiKey);
        this.model = model;
        this.voice = voice;
        this.sessionUrl = sessionUrl;
        this.callsUrl = callsUrl;
        this.idleTimeoutSeconds = idleTimeoutSeconds;
    }

    public boolean isEnabled() {
        // A key of only whitespace counts as absent, so realtime is enabled only when the resolved
        // key has visible characters.
        return !apiKey.isBlank();
    }

    public String apiKey() {
        return apiKey;
    }

    public String model() {
        return model;
    }

    public String voice() {
        return voice;
    }

    public String sessionUrl() {
        return sessionUrl;
    }

    public String callsUrl() {
        return callsUrl;
    }

    /**
     * Reported to clients by the status endpoint; the session request sets its own server-side
     * idle timeout in milliseconds independently of this value.
     */
    public int idleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }
}
