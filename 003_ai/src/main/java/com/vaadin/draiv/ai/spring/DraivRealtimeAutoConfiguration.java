/*
 * Registers the realtime broker, session service, diagnostics and controller as beans only inside
 * a web application that already defines a realtimeToolCatalog bean, unless
 * draiv.ai.realtime.enabled is false.
 */
package com.vaadin.draiv.ai.spring;

import com.vaadin.draiv.ai.realtime.RealtimeController;
import com.vaadin.draiv.ai.realtime.RealtimeDiagnostics;
import com.vaadin.draiv.ai.realtime.RealtimeSessionService;
import com.vaadin.draiv.ai.realtime.RealtimeToolBroker;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Import;

/**
 * Wires the realtime agent — tool broker + session service
 * + diagnostics + controller.
 * Active only in a web application that provides a
 * {@code realtimeToolCatalog} bean.
 */
@AutoConfiguration(after = DraivAiPropertiesAutoConfiguration.class)
@ConditionalOnWebApplication
@ConditionalOnBean(name = "realtimeToolCatalog")
@ConditionalOnProperty(prefix = "draiv.ai.realtime", name = "enabled", matchIfMissing = true)
@Import({
        // These four classes are imported together, so none of them is registered unless all the
        // conditions above hold.
        RealtimeToolBroker.class,
        RealtimeSessionService.class,
        RealtimeDiagnostics.class,
        RealtimeController.class
})
public class DraivRealtimeAutoConfiguration {
}
