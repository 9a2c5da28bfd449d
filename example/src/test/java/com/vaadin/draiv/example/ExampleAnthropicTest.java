package com.vaadin.draiv.example;

import org.junit.jupiter.api.Test;
import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/** With Anthropic chosen and keyed, the AI controls' turns run on the Anthropic model the example hands in. */
@SpringBootTest(properties = {"draiv.scripts.path=target/test-scripts", "presenter.chat.provider=anthropic",
        "spring.ai.anthropic.api-key=sk-test"})
class ExampleAnthropicTest {

    @Autowired
    ChatModel presenterChatModel;

    @Test
    void the_presenter_runs_on_the_hosts_anthropic_model() {
        assertThat(presenterChatModel).isInstanceOf(AnthropicChatModel.class);
    }
}
