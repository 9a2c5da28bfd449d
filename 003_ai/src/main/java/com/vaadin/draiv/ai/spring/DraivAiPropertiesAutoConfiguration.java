package com.vaadin.draiv.ai.spring;

import com.vaadin.draiv.ai.presenter.ModelConfig;
import com.vaadin.draiv.ai.presenter.PresenterChatModelConfig;
import com.vaadin.draiv.ai.presenter.TextPresenterProperties;
import com.vaadin.draiv.ai.realtime.RealtimeProperties;

import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.mistralai.MistralAiChatModel;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.context.annotation.Import;

/**
 * Establishes {@link TextPresenterProperties} and {@link RealtimeProperties}
 * as Spring beans, and conditionally imports the framework's bean
 * definitions.
 * <p>
 * {@link PresenterChatModelConfig} is imported only when at least one
 * OpenAI, Mistral or Anthropic chat model bean is present and
 * {@code draiv.ai.chat-model.enabled} is not set to {@code false}.
 * {@link ModelConfig} is imported unless {@code draiv.ai.model-config.enabled}
 * is set to {@code false}.
 * The whole configuration is disabled by setting {@code draiv.ai.enabled}
 * to {@code false}.
 */
@AutoConfiguration(afterName = {
        "org.springframework.ai.model.openai.autoconfigure.OpenAiChatAutoConfiguration",
        "org.springframework.ai.model.mistralai.autoconfigure.MistralAiChatAutoConfiguration",
        "org.springframework.ai.model.anthropic.autoconfigure.AnthropicChatAutoConfiguration"
})
@ConditionalOnClass(ChatModel.class)
@ConditionalOnProperty(prefix = "draiv.ai", name = "enabled", matchIfMissing = true)
@Import({TextPresenterProperties.class, RealtimeProperties.class})
public class DraivAiPropertiesAutoConfiguration {

    // Conditioned on chat-model.enabled (default true) and on at least one
    // OpenAI/Mistral/Anthropic ChatModel bean.
    @Configuration(proxyBeanMethods = false)
    @Conditional(AnyChatModelProviderCondition.class)
    @ConditionalOnProperty(prefix = "draiv.ai.chat-model", name = "enabled", matchIfMissing = true)
    @Import(PresenterChatModelConfig.class)
    public static class ChatModelSelection {
    }

    // Matches when any one nested class's condition matches, so a single provider bean is enough.
    static class AnyChatModelProviderCondition extends AnyNestedCondition {
        AnyChatModelProviderCondition() {
            // ConditionalOnBean is only reliable in the REGISTER_BEAN phase, once earlier
            // configurations have registered their beans; the afterName ordering above is what
            // registers the provider chat-model beans first.
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        /**
         * Each nested class is one alternative. Supporting another provider takes a nested class
         * here plus its auto-configuration in afterName, or its bean may not be visible yet.
         */
        @ConditionalOnBean(OpenAiChatModel.class)
        static class OpenAi {
        }

        @ConditionalOnBean(MistralAiChatModel.class)
        static class Mistral {
        }

        @ConditionalOnBean(AnthropicChatModel.class)
        static class Anthropic {
        }
    }

    // Conditioned on model-config.enabled (default true).
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "draiv.ai.model-config", name = "enabled", matchIfMissing = true)
    @Import(ModelConfig.class)
    public static class PerUiModelConfig {
    }
}
