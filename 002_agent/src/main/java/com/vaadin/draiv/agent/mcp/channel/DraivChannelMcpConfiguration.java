/*
 * Wires the channel MCP manager into the Spring context and serves it through one servlet filter
 * mapped to a single exact path. The filter registration runs the filter before all other filters
 * and enables async support, which the filter's SSE responses need. A shutdown listener closes
 * every session through the manager when the context closes.
 */
package com.vaadin.draiv.agent.mcp.channel;

import com.vaadin.draiv.annotations.AnnotationStore;

import java.util.List;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.Ordered;

@Configuration
public class DraivChannelMcpConfiguration {

    /**
     * The filter mapping uses this exact path with no wildcard, so requests to sub-paths do not
     * reach the MCP filter.
     */
    public static final String CHANNEL_PATH = "/VAADIN/mcp-channel";

    @Bean
    public DraivChannelMcpManager draivChannelMcpManager(AnnotationStore annotationStore) {
        return new DraivChannelMcpManager(annotationStore);
    }

    /**
     * Closes all MCP sessions, and with them their held-open SSE streams,
     * when the application context is closed.
     */
    @Bean
    ApplicationListener<ContextClosedEvent> draivChannelShutdownListener(
            DraivChannelMcpManager manager) {
        return event -> manager.closeAllSessions();
    }

    @Bean
    FilterRegistrationBean<DraivChannelMcpFilter> draivChannelMcpFilterRegistration(
            DraivChannelMcpManager manager) {
        FilterRegistrationBean<DraivChannelMcpFilter> registration =
                new FilterRegistrationBean<>();
        registration.setName("draivChannelMcpFilter");
        registration.setFilter(new DraivChannelMcpFilter(manager));
        registration.setUrlPatterns(List.of(CHANNEL_PATH));
        // Highest precedence lets the MCP filter answer before later filters in the chain see the
        // request.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        // Needed because the filter calls startAsync for SSE replies; without async support the
        // servlet container rejects startAsync with an IllegalStateException.
        registration.setAsyncSupported(true);
        return registration;
    }
}
