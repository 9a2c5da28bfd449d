/*
 * Checks WebMcpConnector against two kinds of UI in a browserless Spring context with WebMCP on. A
 * tab created and initialized in the current request should queue a script that registers tools
 * with navigator.modelContext. A call event fired on that tab should then queue a settle script
 * carrying the call id, a success flag and the tool's text result. A headless UI built by
 * HeadlessUiFactory should queue no such registration. Queued scripts are read through pending,
 * which settles the UI first and then drains its invocations.
 */
package com.vaadin.draiv.agent.webmcp;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.CoreTestApplication;
import com.vaadin.draiv.headless.HeadlessUi;
import com.vaadin.draiv.headless.HeadlessUiFactory;
import com.vaadin.draiv.headless.HeadlessVaadinServiceHolder;
import com.vaadin.draiv.session.AgentUi;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.internal.CurrentInstance;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import static org.assertj.core.api.Assertions.assertThat;

/** With WebMCP on, a tab opened in a request is offered the capability tools; an agent's own UI is not. */
@SpringBootTest(classes = CoreTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.MOCK,
        properties = {"draiv.session.demo-identity=true", "draiv.webmcp.enabled=true"})
class WebMcpConnectorTest {

    @Autowired
    BrowserlessUIContext ui;

    /** The pending browser call whose script contains {@code text}. */
    private static List<Object> invocation(UI ui, String text) {
        // Returns the parameters of the first queued invocation whose expression contains the
        // text. If none matches, the test fails with the searched text.
        return pending(ui).stream().map(PendingJavaScriptInvocation::getInvocation)
                .filter(i -> i.getExpression().contains(text))
                .findFirst().orElseThrow(() -> new AssertionError("no script with " + text)).getParameters();
    }

    /** The browser calls the UI has queued for its next response. */
    private static List<PendingJavaScriptInvocation> pending(UI ui) {
        // Settling runs before the dump, which empties the queue, so each call sees the scripts
        // queued up to that point.
        AgentUi.settle(ui);
        return ui.getInternals().dumpPendingJavaScriptInvocations();
    }

    @Test
    void a_tab_gets_the_tools_and_a_call_from_its_page_returns_the_tools_result() {
        // Touching the context UI sets up the current session and service that the new tab
        // attaches to.
        ui.getUI();
        VaadinSession session = VaadinSession.getCurrent();
        // A second tab, initialized in this request as Flow initializes one.
        UI tab = new UI();
        tab.getInternals().setSession(session);
        // These steps follow Flow's own setup order: link the session, init with a fresh id,
        // register the UI in the session, then fire the UI init listeners so any listener the
        // connector added runs for this tab.
        tab.doInit(null, session.getNextUIid(), "ROOT");
        session.addUI(tab);
        VaadinService.getCurrent().fireUIInitListeners(tab);
        tab.navigate("caps");

        JsonNode offered = (JsonNode) invocation(tab,
                "navigator.modelContext").getFirst();
        ObjectNode call = JacksonUtils.createObjectNode();
        // The data key is the literal "event.detail", holding the call id, the tool name and an
        // empty args object.
        call.putObject("event.detail").put("id", "7").put("name", "inspect").putObject("args");
        // The call arrives in a request of the tab, as the browser sends it.
        Map<Class<?>, CurrentInstance> current = CurrentInstance.setCurrent(tab);
        try {
            tab.getElement().getNode().getFeature(ElementListenerMap.class)
                    .fireEvent(new DomEvent(tab.getElement(), WebMcpConnector.CALL_EVENT, call));
        } finally {
            CurrentInstance.restoreInstances(current);
        }
        List<Object> settled = invocation(tab, "settle");

        assertThat(offered.findValuesAsString("name"))
                .containsExactlyInAnyOrder("inspect", "navigate", "list_capabilities", "apply", "apply_many");
        // The settle parameters are the call id, a success flag, then the result text, which
        // arrives JSON-escaped, hence the backslashes before the quotes.
        assertThat(settled.subList(0, 2)).containsExactly("7", true);
        assertThat((String) settled.get(2)).contains("TextField label=\\\"Name\\\"");
    }

    @Test
    void a_headless_macro_ui_is_not_offered_the_tools() {
        ui.getUI();
        // The current instances are saved so they can be put back once the headless UI is done.
        Map<Class<?>, CurrentInstance> current = CurrentInstance.getInstances();
        HeadlessVaadinServiceHolder holder = new HeadlessVaadinServiceHolder();
        holder.serviceInit(new ServiceInitEvent(VaadinService.getCurrent()));
        HeadlessUi headless = new HeadlessUiFactory(holder).create();
        List<PendingJavaScriptInvocation> queued;
        try {
            queued = pending(headless.ui());
        } finally {
            // Releases the session lock held since the headless UI was created, then restores the
            // saved instances and closes the UI.
            headless.session().getLockInstance().unlock();
            CurrentInstance.restoreInstances(current);
            headless.close();
        }

        assertThat(queued).noneMatch(p -> p.getInvocation().getExpression().contains("navigator.modelContext"));
    }
}
