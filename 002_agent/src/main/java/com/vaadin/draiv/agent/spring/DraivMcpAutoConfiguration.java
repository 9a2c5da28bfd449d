package com.vaadin.draiv.agent.spring;

import com.vaadin.draiv.agent.mcp.CapabilityMcpTools;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Registers the {@link CapabilityMcpTools} as Spring AI MCP tools.
 *
 * <p>
 * Active only when {@code draiv.mcp.enabled=true}, and ordered after
 * {@link DraivToolsAutoConfiguration}, which provides the tools bean.
 */
@AutoConfiguration(after = DraivToolsAutoConfiguration.class)
@ConditionalOnProperty(name = "draiv.mcp.enabled", havingValue = "true")
public class DraivMcpAutoConfiguration {

    /**
     * Exposes the tool methods of the {@link CapabilityMcpTools} bean as tool callbacks, when that bean exists.
     */
    @Bean
    @ConditionalOnBean(CapabilityMcpTools.class)
    public ToolCallbackProvider draivMcpDrivingTools(CapabilityMcpTools tools) {
        // Each Spring AI tool method on the bean becomes a tool callback. The MCP server collects
        // this provider to expose those tools, so the bean must exist before this runs.
        return MethodToolCallbackProvider.builder().toolObjects(tools).build();
    }
}
