package com.vaadin.draiv.agent.spring;

import com.vaadin.draiv.agent.mcp.AliasRegistry;
import com.vaadin.draiv.agent.mcp.CapabilityMcpTools;
import com.vaadin.draiv.agent.mcp.CatalogAccess;
import com.vaadin.draiv.agent.mcp.DraivMcpTools;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.draiv.session.spring.DraivSessionAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Picks which agent tool surface this application instantiates, chosen by {@code draiv.tools.surface}.
 *
 * <p>
 * Active unless {@code draiv.ai.tools.enabled} is set to {@code false}, and ordered after
 * {@link DraivSessionAutoConfiguration}.
 */
@AutoConfiguration(after = DraivSessionAutoConfiguration.class)
@ConditionalOnProperty(prefix = "draiv.ai.tools", name = "enabled", matchIfMissing = true)
public class DraivToolsAutoConfiguration {

    /**
     * The default registered when {@code draiv.tools.surface} is absent or set to
     * {@code capabilities}.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "draiv.tools", name = "surface", havingValue = "capabilities", matchIfMissing = true)
    @Import({AliasRegistry.class, CatalogAccess.class, CapabilityMcpTools.class})
    public static class CapabilitySurface {
    }

    /**
     * The verb surface, registered only when {@code draiv.tools.surface=verbs} asks for it and a
     * {@link DrivenUiResolver} bean exists.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(DrivenUiResolver.class)
    @ConditionalOnProperty(prefix = "draiv.tools", name = "surface", havingValue = "verbs")
    @Import(DraivMcpTools.class)
    public static class VerbSurface {
    }

}
