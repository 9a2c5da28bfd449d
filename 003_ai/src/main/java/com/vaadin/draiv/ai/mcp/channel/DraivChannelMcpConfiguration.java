package com.vaadin.draiv.ai.mcp.channel;

import com.vaadin.draiv.annotations.AnnotationStore;

import java.util.List;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.Ordered;

/**
 * Spring wiring for the MCP application channel. Provides the
 * {@link DraivChannelMcpManager} and the servlet Filter that serves
 * {@value #CHANNEL_PATH}.
 */
@Configuration
public class DraivChannelMcpConfiguration {

    /**
     * The filter URL pattern below is this exact path, so sub-paths under it are not matched.
     */
    public static final String CHANNEL_PATH = "/VAADIN/mcp-channel";

    @Bean
    public DraivChannelMcpManager draivChannelMcpManager(AnnotationStore store) {
        return new DraivChannelMcpManager(store);
    }

    /**
     * Closes all live channel sessions when the application context shuts
     * down.
     */
    @Bean
    ApplicationListener<ContextClosedEvent> draivChannelShutdownListener(
            DraivChannelMcpManager manager) {
        // Open channel sessions are ended when the context closes rather than left running.
        return event -> manager.closeAllSessions();
    }

    /**
     * Servlet Filter that serves the MCP application channel at
     * {@value #CHANNEL_PATH}, registered first in the servlet chain.
     */
    @Bean
    FilterRegistrationBean<DraivChannelMcpFilter> draivChannelMcpFilterRegistration(
            DraivChannelMcpManager manager) {
        FilterRegistrationBean<DraivChannelMcpFilter> registration =
                new FilterRegistrationBean<>();
        registration.setName("draivChannelMcpFilter");
        registration.setFilter(new DraivChannelMcpFilter(manager));
        registration.setUrlPatterns(List.of(CHANNEL_PATH));
        // Runs ahead of every other filter, so channel requests are handled before the rest of the
        // chain sees them.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        // Async requests through this path need every filter in the chain to declare async
        // support, this one included.
        registration.setAsyncSupported(true);
        return registration;
    }
}
