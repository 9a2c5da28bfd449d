/*
 * Drives AiGoalBar on the server with no browser: a UI bound to a mocked session that always
 * reports its lock held, a UiAssistant built from TextPresenterProperties, and one click on the
 * bar's button. Pending executions are then flushed, and the text of every Notification under the
 * UI is collected. Each test expects exactly one refusal message.
 */
package com.vaadin.draiv.ai.ui;

import com.vaadin.draiv.ai.presenter.TextPresenterProperties;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.query.ComponentQuery;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.assertj.core.api.Assertions.assertThat;

/** The goal bar's refusals: no API key, or nothing typed. Neither starts a turn. */
class AiGoalBarTest {

    private final UI ui = new UI();

    AiGoalBarTest() {
        // A session that is always locked, as during a request.
        VaadinSession session = Mockito.mock(VaadinSession.class);
        Mockito.when(session.hasLock()).thenReturn(true);
        ui.getInternals().setSession(session);
    }

    @AfterEach
    void clearUi() {
        // clickAsk sets the thread-local current UI, so it is cleared after each test to keep it
        // from leaking into later tests on the same thread.
        UI.setCurrent(null);
    }

    private List<String> clickAsk(String apiKey, String typed) {
        UI.setCurrent(ui);
        TextPresenterProperties properties = new TextPresenterProperties("openai", apiKey, "gpt-5", "", "", "", "", 30, "");
        // No presenter: a refused click never reaches it.
        AiGoalBar bar = new AiGoalBar(new UiAssistant(null, properties, u -> "p"), "Do: %s");
        ui.add(bar);
        bar.getPromptField().setValue(typed);
        // The first Button found under the bar is the one clicked, so this relies on the ask
        // button coming first in the bar.
        new ComponentQuery<>(Button.class).from(bar).all().get(0).click();
        // Runs the work queued to happen before the client response; the Notification lookup that
        // follows depends on this flush.
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        return new ComponentQuery<>(Notification.class).from(ui).all().stream()
                .map(n -> n.getElement().getProperty("text")).toList();
    }

    @Test
    void without_an_api_key_the_bar_says_ai_is_off() {
        // The key "not-configured" is treated as no key at all, as the expected message shows.
        assertThat(clickAsk("not-configured", "add a task")).containsExactly(
                "AI is off: no API key for OpenAI. Set spring.ai.openai.api-key and restart.");
    }

    @Test
    void an_empty_prompt_asks_for_text_first() {
        // A prompt of only spaces counts as nothing typed.
        assertThat(clickAsk("sk-test", "  ")).containsExactly("Type what you want first.");
    }
}
