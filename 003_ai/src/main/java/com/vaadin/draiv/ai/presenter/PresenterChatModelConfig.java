package com.vaadin.draiv.ai.presenter;

import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.mistralai.MistralAiChatModel;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Declares the {@link ChatModel} bean the presenter uses for Chat + Assist
 * modes, picking the concrete provider client (OpenAI, Mistral AI, or
 * Anthropic) based on {@link TextPresenterProperties}.
 *
 * <p>
 * {@link Primary} keeps this bean from colliding with other {@link ChatModel}
 * beans published by the provider auto-configs.
 */
@Configuration
public class PresenterChatModelConfig {

	@Bean
	@Primary
	public ChatModel presenterChatModel(TextPresenterProperties properties,
			ObjectProvider<OpenAiChatModel> openAi,
			ObjectProvider<MistralAiChatModel> mistral,
			ObjectProvider<AnthropicChatModel> anthropic) {
		// Mistral is checked before Anthropic, so Mistral wins if both flags are set. A selected
		// provider whose bean is absent falls through to OpenAI, and getObject throws if that bean
		// is absent too.
		if (properties.isMistral()) {
			var model = mistral.getIfAvailable();
			if (model != null) {
				return model;
			}
		}
		if (properties.isAnthropic()) {
			var model = anthropic.getIfAvailable();
			if (model != null) {
				return model;
			}
		}
		// OpenAI is the fallback when no other provider is selected or
		// available.
		return openAi.getObject();
	}

}
