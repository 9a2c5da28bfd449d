/*
 * Registers one UiAssistant bean when Vaadin's UI class is on the classpath, a
 * TextPresenterService and an AssistPrincipal bean both exist, and no UiAssistant is defined yet.
 * It runs after the presenter and session auto-configurations so their beans are visible to these
 * conditions.
 */
package com.vaadin.draiv.ai.spring;

import com.vaadin.draiv.ai.presenter.TextPresenterProperties;
import com.vaadin.draiv.ai.presenter.TextPresenterService;
import com.vaadin.draiv.ai.ui.UiAssistant;
import com.vaadin.draiv.session.AssistPrincipal;
import com.vaadin.draiv.session.spring.DraivSessionAutoConfiguration;
import com.vaadin.flow.component.UI;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Wires the UI-side facade under the Spring Boot Starter: a
 * {@link UiAssistant}, when a presenter and a principal source are present.
 */
@AutoConfiguration(after = {DraivPresenterAutoConfiguration.class, DraivSessionAutoConfiguration.class})
@ConditionalOnClass(UI.class)
public class DraivAssistUiAutoConfiguration {

    // The bean condition only sees beans registered so far, so it relies on the ordering above;
    // without it the assistant could be skipped.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean({TextPresenterService.class, AssistPrincipal.class})
    public UiAssistant draivUiAssistant(TextPresenterService presenter, TextPresenterProperties properties,
            AssistPrincipal assistPrincipal) {
        // UiAssistant is AutoCloseable, so Spring infers close() as its destroy method and shuts
        // the turn pool down with the context.
        return new UiAssistant(presenter, properties, assistPrincipal);
    }
}
