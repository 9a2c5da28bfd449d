/*
 * Tests DemoPrincipalUiResolver against a real UiRegistry. Without a scope it resolves under
 * "demo-user", and when two UIs are registered there the later one wins. Inside
 * DemoPrincipal.withCurrent the scoped key is used instead, so a key made by DemoPrincipal.forUi
 * targets a single tab.
 */
package com.vaadin.draiv.session;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import org.junit.jupiter.api.Test;

class DemoPrincipalUiResolverTest {

    private final UiRegistry registry = new UiRegistry();
    private final DemoPrincipalUiResolver resolver = new DemoPrincipalUiResolver(registry);

    /**
     * Stubs the UI id and the HTTP session id, reached through VaadinSession and WrappedSession,
     * so that per-UI keys can be built from the mock.
     */
    private static UI uiWith(int uiId, String httpSessionId) {
        UI ui = mock(UI.class);
        when(ui.getUIId()).thenReturn(uiId);
        VaadinSession session = mock(VaadinSession.class);
        WrappedSession wrapped = mock(WrappedSession.class);
        when(ui.getSession()).thenReturn(session);
        when(session.getSession()).thenReturn(wrapped);
        when(wrapped.getId()).thenReturn(httpSessionId);
        return ui;
    }

    @Test
    void resolvesTheLatestUiForTheCurrentDemoPrincipal() {
        UI older = uiWith(0, "session-A");
        UI newer = uiWith(1, "session-A");
        registry.register("demo-user", older);
        registry.register("demo-user", newer);

        assertThat(resolver.resolve()).contains(newer);
    }

    @Test
    void resolvesEmptyWhenNothingIsRegistered() {
        assertThat(resolver.resolve()).isEmpty();
    }

    @Test
    void honoursTheThreadLocalScopeSoOneTabCanBeTargeted() {
        UI ui = uiWith(0, "session-A");
        String perUiKey = DemoPrincipal.forUi(ui);
        registry.register(perUiKey, ui);

        assertThat(DemoPrincipal.withCurrent(perUiKey, resolver::resolve))
                .as("a scoped call resolves the tab registered under that key")
                .contains(ui);
        // Once withCurrent returns, the scope no longer applies, and the bare principal finds
        // nothing because only the per-UI key was registered.
        assertThat(resolver.resolve())
                .as("nothing is registered under the bare demo principal")
                .isEmpty();
    }
}
