package com.vaadin.draiv;

import com.vaadin.browserless.BrowserlessApplicationContext;
import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.browserless.SpringBrowserlessApplicationContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

/**
 * Test-only Spring wiring so {@link CoreTestApplication} can be exercised
 * headlessly: a {@link BrowserlessApplicationContext} bound to the running
 * application context, and a {@code @Scope("prototype")}
 * {@link BrowserlessUIContext} bean that gives each injection its own fresh UI.
 */
@Configuration
public class BrowserlessTestConfig {

    /**
     * Browserless application context bound to the running Spring context, with
     * {@link CoreTestApplication} as the application class.
     */
    @Bean
    @Lazy
    BrowserlessApplicationContext browserlessApplicationContext(ApplicationContext applicationContext) {
        // @Lazy means this context is only built when something first injects it, not when the
        // Spring context starts.
        return SpringBrowserlessApplicationContext.create(applicationContext, CoreTestApplication.class);
    }

    /**
     * A fresh prototype {@link BrowserlessUIContext} per injection: a new user
     * with a new window, so tests don't share a UI.
     */
    @Bean
    @Scope("prototype")
    BrowserlessUIContext browserlessUIContext(BrowserlessApplicationContext applicationContext) {
        // Each injection calls this again, so every test gets a new user and a new window and
        // never shares a session or UI with another test.
        return applicationContext.newUser().newWindow();
    }
}
