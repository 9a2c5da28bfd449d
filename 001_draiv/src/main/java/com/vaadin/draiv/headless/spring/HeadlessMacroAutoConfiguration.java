package com.vaadin.draiv.headless.spring;

import com.vaadin.draiv.headless.HeadlessUiFactory;
import com.vaadin.draiv.headless.HeadlessVaadinServiceHolder;
import com.vaadin.draiv.headless.IdentityScope;
import com.vaadin.draiv.headless.MacroJobRunner;
import com.vaadin.draiv.headless.RunHistory;
import com.vaadin.draiv.script.ScriptSource;
import com.vaadin.flow.component.UI;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Auto-registers the headless macro runtime wiring. Importing the library on
 * a Spring classpath gives every bean its default implementation without any
 * consumer @Configuration code.
 *
 * <p>Active only when:
 * <ul>
 *   <li>{@code com.vaadin.flow.component.UI} is on the classpath, AND</li>
 *   <li>a {@link IdentityScope} bean is available.</li>
 * </ul>
 *
 * <p>Consumers can override any bean by declaring their own of the same type
 * — Spring's {@code @ConditionalOnMissingBean} steps out automatically.
 */
@AutoConfiguration
@ConditionalOnClass(UI.class)
@ConditionalOnBean(IdentityScope.class)
public class HeadlessMacroAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public HeadlessVaadinServiceHolder headlessVaadinServiceHolder() {
        return new HeadlessVaadinServiceHolder();
    }

    /**
     * Receives whichever HeadlessVaadinServiceHolder bean exists, including a consumer's override
     * of the default above.
     */
    @Bean
    @ConditionalOnMissingBean
    public HeadlessUiFactory headlessUiFactory(HeadlessVaadinServiceHolder holder) {
        return new HeadlessUiFactory(holder);
    }

    @Bean
    @ConditionalOnMissingBean
    public RunHistory runHistory() {
        return new RunHistory();
    }

    /**
     * ScriptSource has no default bean here, so the application context must supply one, or this
     * runner cannot be created.
     */
    @Bean
    @ConditionalOnMissingBean
    public MacroJobRunner macroJobRunner(HeadlessUiFactory uiFactory,
                                          IdentityScope identityScope,
                                          RunHistory runHistory,
                                          ScriptSource scripts) {
        return new MacroJobRunner(uiFactory, identityScope, runHistory, scripts);
    }

}
