package com.vaadin.draiv.agent.spring;

import com.vaadin.draiv.agent.mcp.CapabilityMcpTools;
import com.vaadin.draiv.agent.webmcp.WebMcpConnector;
import com.vaadin.draiv.session.AgentUi;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.util.Arrays;
import java.util.List;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Connects the capability tools to browser UIs through WebMCP. Active only when
 * {@code draiv.webmcp.enabled=true}.
 *
 * @see DraivMcpAutoConfiguration
 */
@AutoConfiguration(after = DraivToolsAutoConfiguration.class)
@ConditionalOnProperty(name = "draiv.webmcp.enabled", havingValue = "true")
public class DraivWebMcpAutoConfiguration {

    /**
     * Hands the capability tools and the agent instructions to the {@link WebMcpConnector} for every UI
     * initialized within a request, skipping agent-driven UIs.
     */
    @Bean
    @ConditionalOnBean(CapabilityMcpTools.class)
    public VaadinServiceInitListener draivWebMcpTabs(CapabilityMcpTools tools, Environment environment) {
        // Callbacks are built once when the bean is created and shared by every connected UI.
        List<ToolCallback> callbacks = Arrays.asList(MethodToolCallbackProvider.builder().toolObjects(tools).build().getToolCallbacks());
        // Same instructions as the MCP server: the draiv guidance, followed by the application's own.
        String own = environment.getProperty(DraivMcpDefaults.APP_INSTRUCTIONS, "").strip();
        // Built the same way as in DraivMcpDefaults, so browser agents and MCP server clients
        // receive identical text. Change both together.
        var instructions = own.isEmpty()
                ? DraivMcpDefaults.BASE_INSTRUCTIONS
                : DraivMcpDefaults.BASE_INSTRUCTIONS + "\n\n" + own;

        // Both listeners are serializable so that they survive session serialization.
        return event -> event.getSource().addUIInitListener(
                init -> {
                    // Only UIs created within a request, and never agent-driven UIs.
                    if (VaadinRequest.getCurrent() != null && !AgentUi.isAgentUi(init.getUI())) {
                        // Runs once for each qualifying UI initialization, so every new UI gets
                        // its own connection.
                        WebMcpConnector.connect(init.getUI(), callbacks, instructions);
                    }
                });
    }

}
