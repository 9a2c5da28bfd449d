/*
 * Pins down UiKey.of. The key must depend on both the UI id and the HTTP session id: the same id
 * in two sessions gives different keys, and two ids in one session also differ. The same UI must
 * give the same key on each call. The key must also leave out the demo principal name.
 */
package com.vaadin.draiv.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import org.junit.jupiter.api.Test;

class UiKeyTest {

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
    void isUniqueAcrossSessionsWithCollidingUiId() {
        assertNotEquals(UiKey.of(uiWith(0, "session-A")), UiKey.of(uiWith(0, "session-B")),
                "two browsers with the same UIId must not share a key");
    }

    @Test
    void isStableForTheSameUi() {
        UI ui = uiWith(3, "session-A");
        assertEquals(UiKey.of(ui), UiKey.of(ui));
    }

    @Test
    void distinguishesUisWithinTheSameSession() {
        assertNotEquals(UiKey.of(uiWith(0, "session-A")), UiKey.of(uiWith(1, "session-A")));
    }

    @Test
    void carriesNoIdentity() {
        // Checks the key text for the principal name, so that keys stay tied to a UI rather than
        // to a user.
        assertEquals(false, UiKey.of(uiWith(0, "session-A")).contains("demo-user"));
    }
}
