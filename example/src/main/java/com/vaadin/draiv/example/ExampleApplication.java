package com.vaadin.draiv.example;

import com.vaadin.draiv.agent.mcp.CapabilityMcpTools;
import com.vaadin.draiv.agent.mcp.DraivMcpTools;
import com.vaadin.draiv.ai.presenter.DraivPresenterControlTools;
import com.vaadin.draiv.ai.presenter.PresenterToolCatalog;
import com.vaadin.draiv.ai.script.DraivScriptTools;
import com.vaadin.draiv.headless.IdentityScope;
import com.vaadin.draiv.headless.RunAsPrincipal;
import com.vaadin.draiv.session.AssistPrincipal;
import com.vaadin.draiv.session.DemoPrincipal;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.theme.lumo.Lumo;

import java.util.function.Supplier;

import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A Vaadin Spring Boot app hosting draiv the way a user's app would: it scans the library's
 * stereotypes and hands in the beans a host provides. Server push carries what an agent does from
 * outside a request (an MCP call, an assistant turn) to the open tab.
 */
@SpringBootApplication(scanBasePackages = "com.vaadin.draiv")
@StyleSheet(Lumo.STYLESHEET)
@Push
public class ExampleApplication implements AppShellConfigurator {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** The tools of the in-app assistant: the capability tools, the script tools and the end-of-chat tool. */
    @Bean
    PresenterToolCatalog chatToolCatalog(CapabilityMcpTools capabilities, DraivScriptTools scripts,
            DraivPresenterControlTools control) {
        return new PresenterToolCatalog(MethodToolCallbackProvider.builder()
                .toolObjects(capabilities, scripts, control).build());
    }

    /** The tools of the realtime voice agent, whose instructions name the verb tools. */
    @Bean
    PresenterToolCatalog realtimeToolCatalog(DraivMcpTools verbs, DraivScriptTools scripts,
            DraivPresenterControlTools control) {
        return new PresenterToolCatalog(MethodToolCallbackProvider.builder()
                .toolObjects(verbs, scripts, control).build());
    }

    /** Each tab's assistant acts for that tab's demo user. */
    @Bean
    AssistPrincipal assistPrincipal() {
        return DemoPrincipal::forUi;
    }

    /** Macro runs act as the demo principal named by the run. */
    @Bean
    IdentityScope identityScope() {
        return new IdentityScope() {
            @Override
            public <T> T runAs(RunAsPrincipal principal, Supplier<T> action) {
                String name = switch (principal) {
                    case RunAsPrincipal.ServiceAccount account -> account.username();
                    case RunAsPrincipal.NamedUser user -> user.username();
                    case RunAsPrincipal.CurrentUser current -> String.valueOf(current.authenticationSnapshot());
                };
                return DemoPrincipal.withCurrent(name, action);
            }
        };
    }
}
