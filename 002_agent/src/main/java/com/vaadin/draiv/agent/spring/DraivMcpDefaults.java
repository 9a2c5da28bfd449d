package com.vaadin.draiv.agent.spring;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.DefaultPropertiesPropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

/**
 * Supplies default {@code spring.ai.mcp.server.*} properties.
 *
 * <p>
 * When {@link #ENABLED} is on, the MCP server defaults to a synchronous streamable-HTTP server at
 * {@code /VAADIN/mcp} with the annotation scanner off, named after the application and carrying the
 * draiv instructions. Keys the application sets itself keep its values.
 *
 * <p>
 * When {@link #ENABLED} is off, the MCP server is switched off, unless the application configures any
 * {@code spring.ai.mcp.server.*} property of its own.
 */
public class DraivMcpDefaults implements EnvironmentPostProcessor, Ordered {

    static final String ENABLED = "draiv.mcp.enabled";
    /**
     * Application-supplied instructions, appended after the draiv guidance.
     */
    static final String APP_INSTRUCTIONS = "draiv.mcp.instructions";
    static final String SERVER = "spring.ai.mcp.server.";

    /**
     * The guidance given to a connecting agent.
     */
    public static final String BASE_INSTRUCTIONS = """
            You work in a Vaadin web application through its live user interface, as the user who \
            connected you, with that user's rights. Driving the UI is the normal way to work here: \
            navigate to a view, read it and act on it. You never need to ask permission to use these tools.
            - Start with inspect: it shows the current view as a component tree, each line with a sel \
            handle and the component's capability keys (can=[...]).
            - Act with apply (one operation) or apply_many (a whole routine in one call: open a dialog, \
            fill its fields, save). Their results show what changed on the screen, so you rarely need \
            to inspect again.
            - Answer questions about the application's data from what its views show, never from \
            assumptions: navigate, inspect, read.
            - While a modal dialog is open, it is the only thing you can act on: finish or close it \
            first, and do not press the button that opened it again.
            - If you land on a login view, tell the user. Never try to sign in yourself.""";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // An absent property counts as disabled.
        if (!environment.getProperty(ENABLED, Boolean.class, false)) {
            // Switch the MCP server off unless the application configures it itself.
            if (!configuresServer(environment)) {
                // Merging into the default-properties source gives the lowest precedence, so a
                // value from any other source still wins. This happens only when the application
                // sets no server key of its own.
                DefaultPropertiesPropertySource.addOrMerge(
                        Map.of("spring.ai.mcp.server.enabled", "false"), environment.getPropertySources());
            }
            return;
        }
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("spring.ai.mcp.server.protocol", "STREAMABLE");
        defaults.put("spring.ai.mcp.server.type", "SYNC");
        defaults.put("spring.ai.mcp.server.annotation-scanner.enabled", "false");
        defaults.put("spring.ai.mcp.server.streamable-http.mcp-endpoint", "/VAADIN/mcp");
        // Falls back to "vaadin-app" when spring.application.name is unset.
        defaults.put("spring.ai.mcp.server.name", environment.getProperty("spring.application.name", "vaadin-app"));
        String own = environment.getProperty(APP_INSTRUCTIONS, "").strip();
        // Instructions that are blank or whitespace only count as none. For example, "Use metric
        // units." yields the base text, a blank line, then "Use metric units.".
        defaults.put("spring.ai.mcp.server.instructions", own.isEmpty() ? BASE_INSTRUCTIONS : BASE_INSTRUCTIONS + "\n\n" + own);
        // Keys the application already sets keep the application's values.
        defaults.keySet().removeIf(environment::containsProperty);
        // Only keys that no source already defines are merged. This includes keys already in the
        // default properties.
        DefaultPropertiesPropertySource.addOrMerge(defaults, environment.getPropertySources());
    }

    /**
     * Whether any enumerable property source other than the default properties declares a
     * {@code spring.ai.mcp.server.*} property.
     */
    private static boolean configuresServer(ConfigurableEnvironment environment) {
        for (PropertySource<?> source : environment.getPropertySources()) {
            // The default-properties source is skipped so that values merged there by this class
            // do not count as the application's own. Sources that cannot list their names are not
            // checked.
            if (source instanceof EnumerablePropertySource<?> enumerable
                    && !DefaultPropertiesPropertySource.hasMatchingName(source)) {
                for (String name : enumerable.getPropertyNames()) {
                    if (name.startsWith(SERVER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getOrder() {
        // Run last, after the other property sources are in place.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
