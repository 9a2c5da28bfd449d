package com.vaadin.draiv.ai.spring;

import com.vaadin.draiv.ai.mcp.AliasRegistry;
import com.vaadin.draiv.ai.mcp.CapabilityMcpTools;
import com.vaadin.draiv.ai.mcp.CatalogAccess;
import com.vaadin.draiv.ai.mcp.DraivMcpTools;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.draiv.session.spring.DraivSessionAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Selects and wires the Draiv MCP tool surface.
 * <p>
 * Two flavours, chosen by {@code draiv.tools.surface}:
 * <ul>
 *   <li>{@code capabilities} (default) — the capability surface
 *       ({@link CapabilityMcpTools}, with {@link AliasRegistry} and
 *       {@link CatalogAccess}).</li>
 *   <li>{@code verbs} — the verb surface ({@link DraivMcpTools}).</li>
 * </ul>
 * Both are conditioned on {@link DrivenUiResolver} (session wiring present) and
 * are mutually exclusive.
 */
@AutoConfiguration(after = {
        DraivPresenterAutoConfiguration.class,
        DraivSessionAutoConfiguration.class
})
@ConditionalOnProperty(prefix = "draiv.ai.tools", name = "enabled", matchIfMissing = true)
public class DraivToolsAutoConfiguration {

    // An unset draiv.tools.surface selects this surface. Any value other than capabilities or
    // verbs matches neither, leaving no MCP tool surface. Ordering after the session
    // auto-configuration lets the DrivenUiResolver check see that bean.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(DrivenUiResolver.class)
    @ConditionalOnProperty(prefix = "draiv.tools", name = "surface",
            havingValue = "capabilities", matchIfMissing = true)
    @Import({AliasRegistry.class, CatalogAccess.class, CapabilityMcpTools.class})
    public static class CapabilitySurface {
    }

    // Only the value verbs selects this one. Since the two required values differ, the surfaces
    // never load together, and both still depend on draiv.ai.tools.enabled.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(DrivenUiResolver.class)
    @ConditionalOnProperty(prefix = "draiv.tools", name = "surface",
            havingValue = "verbs")
    @Import(DraivMcpTools.class)
    public static class VerbSurface {
    }
}
