/*
 * Drives TextPresenterService with ScriptedModel, a ChatModel that records every prompt. It
 * answers with a whoami tool call or, once it sees a tool response, with a final message quoting
 * that response. The presenter is built from TextPresenterProperties and a PresenterToolCatalog
 * holding only WhoAmI, whose tool returns DemoPrincipal.current, so the answer shows which
 * principal the tool ran as. The tests cover principal propagation, the tool round limit, the
 * options type chosen for each provider, refusal without a usable key, and the message for a
 * failed stream.
 */
package com.vaadin.draiv.ai.presenter;

import com.vaadin.draiv.session.DemoPrincipal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.ai.anthropic.AnthropicChatOptions;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.mistralai.MistralAiChatOptions;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;

import reactor.core.publisher.Flux;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** One presenter turn against a test-side model: tools run as the turn's principal, rounds are bounded. */
public class TextPresenterServiceTest {

    /** A tool that answers with the principal it runs as. */
    public static class WhoAmI {
        @Tool(name = "whoami", description = "The user this call runs as.")
        public String whoami() {
            return DemoPrincipal.current();
        }
    }

    /** Calls {@code whoami} until it gets a tool result (or always, when told), then answers with that result. */
    static final class ScriptedModel implements ChatModel {
        /**
         * Every prompt sent to the model, in order. Tests count them to learn how many rounds ran.
         */
        final List<Prompt> prompts = new ArrayList<>();
        final boolean alwaysCallTools;

        ScriptedModel(boolean alwaysCallTools) {
            this.alwaysCallTools = alwaysCallTools;
        }

        @Override
        public ChatResponse call(Prompt prompt) {
            prompts.add(prompt);
            // The model ends the turn once the prompt's last message is a tool response, unless
            // alwaysCallTools keeps it asking for the tool.
            if (!alwaysCallTools && prompt.getInstructions().getLast() instanceof ToolResponseMessage result) {
                return reply(new AssistantMessage("You are " + result.getResponses().get(0).responseData()));
            }
            // Call ids are numbered from the prompt count, so each round asks for the tool under a
            // distinct id.
            var call = new AssistantMessage.ToolCall("call-" + prompts.size(), "function", "whoami", "{}");
            return reply(AssistantMessage.builder().content("").toolCalls(List.of(call)).build());
        }

        private static ChatResponse reply(AssistantMessage message) {
            return new ChatResponse(List.of(new Generation(message)));
        }
    }

    private static TextPresenterProperties properties(String provider, int rounds) {
        // Only the provider and the round limit vary; every other value is the same for each test
        // that uses this helper.
        return new TextPresenterProperties(provider, "key", "gpt-5", "key", "mistral-small-latest", "key",
                "claude-haiku-4-5", rounds, "minimal");
    }

    private static TextPresenterService presenter(TextPresenterProperties properties, ChatModel model) {
        PresenterToolCatalog tools = new PresenterToolCatalog(
                MethodToolCallbackProvider.builder().toolObjects(new WhoAmI()).build());
        return new TextPresenterService(properties, tools, model);
    }

    @Test
    void a_tool_call_runs_as_the_turns_principal_and_the_answer_follows() {
        ScriptedModel model = new ScriptedModel(false);

        // The tool sees the turn's principal. The model quotes the tool's JSON result, hence the
        // quotes in the expected summary. Two prompts are sent: one that asks for the tool and one
        // carrying its result.
        TextPresenterService.AssistResult result = presenter(properties("openai", 30), model)
                .assist("demo-user/s1/ui-7", "Who am I?");

        assertThat(result.summary()).isEqualTo("You are \"demo-user/s1/ui-7\"");
        assertThat(result.toolCalls()).extracting(TextPresenterService.ToolTrace::name).containsExactly("whoami");
        assertThat(model.prompts).hasSize(2);
    }

    @Test
    void the_round_limit_ends_a_turn_that_keeps_calling_tools() {
        ScriptedModel model = new ScriptedModel(true);

        // With a limit of 3 and a model that never stops asking for tools, exactly three prompts
        // go out before the turn ends incomplete.
        TextPresenterService.TurnResult turn = presenter(properties("openai", 3), model)
                .respond("p", List.of(), "Loop forever");

        assertThat(model.prompts).hasSize(3);
        assertThat(turn.incompleteReason()).isEqualTo("tool_round_limit");
    }

    @Test
    void the_provider_setting_picks_the_options_type() {
        for (var expected : List.of(
                List.of("openai", OpenAiChatOptions.class), List.of("mistral", MistralAiChatOptions.class),
                List.of("claude", AnthropicChatOptions.class))) {
            ScriptedModel model = new ScriptedModel(false);
            presenter(properties((String) expected.get(0), 30), model).assist("p", "Who?");
            assertThat(model.prompts.get(0).getOptions()).isInstanceOf((Class<?>) expected.get(1));
            // The presenter runs the tools itself, so a model that could run them must not.
            if (model.prompts.get(0).getOptions() instanceof MistralAiChatOptions mistral) {
                assertThat(mistral.getInternalToolExecutionEnabled()).isFalse();
            }
        }
    }

    @Test
    void without_a_key_the_turn_is_refused() {
        // The chosen provider's key is the text not-configured, and the test expects the presenter
        // to refuse the turn with it.
        TextPresenterProperties off = new TextPresenterProperties("openai", "not-configured", "gpt-5", "", "", "", "",
                30, "");

        assertThatThrownBy(() -> presenter(off, new ScriptedModel(false)).assist("p", "Who?"))
                .isInstanceOf(TextPresenterService.TextPresenterException.class);
    }

    @Test
    void a_failed_stream_is_described_once() {
        // call throws, so the test passes only if the four-argument assist takes the stream path.
        ChatModel failing = new ChatModel() {
            @Override
            public ChatResponse call(Prompt prompt) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Flux<ChatResponse> stream(Prompt prompt) {
                return Flux.error(new IllegalStateException("Connection reset"));
            }
        };

        // The stream's error text is expected under the prefix exactly once, not wrapped again by
        // an outer handler.
        assertThatThrownBy(() -> presenter(properties("openai", 30), failing).assist("p", "Who?", null, event -> { }))
                .hasMessage("AI request failed: Connection reset");
    }
}
