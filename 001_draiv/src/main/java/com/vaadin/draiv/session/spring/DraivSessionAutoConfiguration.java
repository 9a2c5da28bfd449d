package com.vaadin.draiv.session.spring;

import com.vaadin.draiv.session.DemoPrincipal;
import com.vaadin.draiv.session.DemoPrincipalUiResolver;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.draiv.session.UiRegistry;
import com.vaadin.draiv.session.UiRegistryInitializer;
import com.vaadin.flow.component.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Auto-configuration for the {@link UiRegistry} plus the optional {@code DemoPrincipal} identity.
 *
 * <p>{@code draiv.session.demo-identity=true} gives the no-auth case a working
 * {@link DrivenUiResolver}: every call is the synthetic {@code DemoPrincipal}. With that property
 * set, a developer-supplied resolver still wins. At startup the active model is reported.
 */
@AutoConfiguration
@ConditionalOnClass(UI.class)
public class DraivSessionAutoConfiguration {

	private static final Logger log = LoggerFactory.getLogger(DraivSessionAutoConfiguration.class);

	/**
	 * The {@code caller principal → live UI} registry. Present with or without demo-identity so an
	 * app can register UIs under its own principal model instead.
	 */
	@Bean
	@ConditionalOnMissingBean
	public UiRegistry draivUiRegistry() {
		// An application-defined UiRegistry replaces this one, and the demo beans are then given
		// that registry.
		return new UiRegistry();
	}

	/**
	 * The demo identity wiring, active only under {@code draiv.session.demo-identity=true}. A nested
	 * {@code @Configuration} so its {@code @ConditionalOnProperty} gates all of its beans without
	 * repeating it per method.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnProperty(prefix = "draiv.session", name = "demo-identity", havingValue = "true")
	public static class DemoIdentity {

		@Bean
		@ConditionalOnMissingBean
		public UiRegistryInitializer draivUiRegistryInitializer(UiRegistry registry) {
			// The startup report treats the presence of this bean as meaning demo identity is on.
			return new UiRegistryInitializer(registry);
		}

		/**
		 * Backs off to any {@link DrivenUiResolver} the developer has defined.
		 */
		@Bean
		@ConditionalOnMissingBean(DrivenUiResolver.class)
		public DrivenUiResolver draivDemoUiResolver(UiRegistry registry) {
			// The condition is by type, so any DrivenUiResolver bean disables this one whatever
			// its name. The initializer still registers UIs, and the developer's resolver decides.
			return new DemoPrincipalUiResolver(registry);
		}
	}

	/**
	 * Report how driving is wired, once the application is ready, so the console says which model
	 * is in effect.
	 */
	@Bean
	public ApplicationListener<ApplicationReadyEvent> draivIdentityModeReport(
			ObjectProvider<UiRegistryInitializer> demoBinding, ObjectProvider<DrivenUiResolver> resolver) {
		// Beans are looked up through ObjectProvider when the application is ready, so an absent
		// bean yields null instead of failing injection.
		return event -> {
			// Checked first because the initializer exists whenever the property is true, even if
			// a developer resolver replaced the demo one. The warning is shown in that case too.
			if (demoBinding.getIfAvailable() != null) {
				log.warn(
						"draiv: DEMO identity is active (draiv.session.demo-identity=true). Every browser tab is"
								+ " registered as the single '{}' principal, so UI driving is NOT scoped to the"
								+ " signed-in user. Do not use this outside a demo or local development.",
						DemoPrincipal.ID);
			} else if (resolver.getIfAvailable() != null) {
				log.info("draiv: UI driving is scoped by your application's DrivenUiResolver ({})."
						+ " If driving tools report 'no live Vaadin UI is available to drive', that"
						+ " resolver returned empty for the caller.", resolver.getIfAvailable().getClass().getName());
			} else {
				// Reached only when neither the demo initializer nor any resolver bean exists.
				log.warn("draiv: no DrivenUiResolver, so the AI driving tool surface is NOT registered —"
						+ " nothing is drivable. Implement com.vaadin.draiv.session.DrivenUiResolver to say"
						+ " which live UI a caller may drive, or set draiv.session.demo-identity=true for a demo.");
			}
		};
	}
}
