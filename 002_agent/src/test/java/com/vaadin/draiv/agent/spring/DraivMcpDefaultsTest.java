/*
 * Runs DraivMcpDefaults.postProcessEnvironment on a bare environment holding one source of app
 * settings, then reads the resulting Spring AI MCP server properties. With draiv.mcp.enabled set,
 * the endpoint, protocol, server name and instructions are filled in, and keys the app set itself,
 * such as the server type, are kept. Without it the server is switched off, unless the app sets a
 * server property of its own such as its name.
 */
package com.vaadin.draiv.agent.spring;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import static org.assertj.core.api.Assertions.assertThat;

/** The MCP server defaults: on at /VAADIN/mcp with draiv's instructions when enabled, off otherwise. */
class DraivMcpDefaultsTest {

    private static StandardEnvironment environment(Map<String, Object> properties) {
        StandardEnvironment environment = new StandardEnvironment();
        // The app's source is added first so its values are found before those of any other source
        // when properties are read.
        environment.getPropertySources().addFirst(new MapPropertySource("app", properties));
        new DraivMcpDefaults().postProcessEnvironment(environment, new SpringApplication());
        return environment;
    }

    @Test
    void enabled_serves_streamable_http_at_vaadin_mcp_and_keeps_the_apps_own_keys() {
        StandardEnvironment env = environment(Map.of(
                "draiv.mcp.enabled", "true",
                "spring.application.name", "tasks-app",
                "draiv.mcp.instructions", "Use metric units.",
                "spring.ai.mcp.server.type", "ASYNC"));

        assertThat(env.getProperty("spring.ai.mcp.server.streamable-http.mcp-endpoint")).isEqualTo("/VAADIN/mcp");
        assertThat(env.getProperty("spring.ai.mcp.server.protocol")).isEqualTo("STREAMABLE");
        assertThat(env.getProperty("spring.ai.mcp.server.name")).isEqualTo("tasks-app");
        // The app's own instructions follow draiv's base text, separated by a blank line.
        assertThat(env.getProperty("spring.ai.mcp.server.instructions"))
                .isEqualTo(DraivMcpDefaults.BASE_INSTRUCTIONS + "\n\nUse metric units.");
        assertThat(env.getProperty("spring.ai.mcp.server.type")).isEqualTo("ASYNC");
    }

    @Test
    void disabled_switches_the_server_off_unless_the_app_configures_it() {
        assertThat(environment(Map.of()).getProperty("spring.ai.mcp.server.enabled")).isEqualTo("false");
        assertThat(environment(Map.of("spring.ai.mcp.server.name", "own")).getProperty("spring.ai.mcp.server.enabled"))
                .isNull();
    }
}
