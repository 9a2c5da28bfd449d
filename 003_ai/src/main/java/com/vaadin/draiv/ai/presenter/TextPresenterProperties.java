package com.vaadin.draiv.ai.presenter;

import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Central configuration for the text-presenter feature. Selects which provider
 * answers the chat (OpenAI / Mistral / Anthropic Claude), exposes its own
 * API keys, models and tuning knobs.
 * <p>
 * The keys are loaded as Spring properties. When a provider's own key is empty
 * or a placeholder, the matching Spring AI key is used instead (see
 * {@link #resolveKey}).
 */
@Configuration
public class TextPresenterProperties {

    public static final Set<String> PLACEHOLDERS = Set.of("not-configured", "test-not-configured");

    private final String provider;
    private final String openAiApiKey;
    private final String openAiModel;
    private final String mistralApiKey;
    private final String mistralModel;
    private final String anthropicApiKey;
    private final String anthropicModel;
    private final int maxToolRounds;
    private final String reasoningEffort;

    /** Convenience constructor without Spring AI fallback keys. */
    public TextPresenterProperties(String provider, String openAiApiKey, String openAiModel,
            String mistralApiKey, String mistralModel, String anthropicApiKey, String anthropicModel,
            int maxToolRounds, String reasoningEffort) {
        // Empty Spring AI keys mean only the provider's own keys can enable it.
        this(provider, openAiApiKey, openAiModel, mistralApiKey, mistralModel, anthropicApiKey,
                anthropicModel, maxToolRounds, reasoningEffort, "", "", "");
    }

    @Autowired
    public TextPresenterProperties(
            @Value("${presenter.chat.provider:openai}") String provider,
            @Value("${openai.api-key:}") String openAiApiKey,
            @Value("${openai.text.model:gpt-5}") String openAiModel,
            @Value("${mistral.api-key:}") String mistralApiKey,
            @Value("${mistral.text.model:mistral-small-latest}") String mistralModel,
            @Value("${anthropic.api-key:}") String anthropicApiKey,
            @Value("${anthropic.text.model:claude-haiku-4-5}") String anthropicModel,
            @Value("${openai.text.max-tool-rounds:30}") int maxToolRounds,
            @Value("${openai.text.reasoning-effort:minimal}") String reasoningEffort,
            @Value("${spring.ai.openai.api-key:}") String springOpenAiApiKey,
            @Value("${spring.ai.mistralai.api-key:}") String springMistralApiKey,
            @Value("${spring.ai.anthropic.api-key:}") String springAnthropicApiKey) {
        // Null or blank selects OpenAI. Trimming and lower-casing with Locale.ROOT let " Mistral "
        // match "mistral" in any default locale.
        final String p = (provider == null || provider.isBlank()) ? "openai"
                : provider.trim().toLowerCase(Locale.ROOT);
        // Maps the "claude" alias to "anthropic", because isAnthropic() matches only "anthropic";
        // without this mapping, "claude" would fall through to the OpenAI branches.
        this.provider = "claude".equals(p) ? "anthropic" : p;
        this.openAiApiKey = resolveKey(openAiApiKey, springOpenAiApiKey);
        this.openAiModel = openAiModel;
        this.mistralApiKey = resolveKey(mistralApiKey, springMistralApiKey);
        this.mistralModel = mistralModel;
        this.anthropicApiKey = resolveKey(anthropicApiKey, springAnthropicApiKey);
        this.anthropicModel = anthropicModel;
        // Clamped to at least one round, so 0 or -5 becomes 1.
        this.maxToolRounds = maxToolRounds < 1 ? 1 : maxToolRounds;
        // Null becomes "", so callers never receive null.
        this.reasoningEffort = reasoningEffort == null ? "" : reasoningEffort.trim();
    }

    /** Returns the own key, falling back to the Spring AI key; placeholders count as empty. */
    public static String resolveKey(String own, String springAi) {
        final String resolved = normalizeKey(own);
        // The own key wins unless it is empty after normalizing. For example, own "not-configured"
        // with Spring AI " abc " gives "abc".
        return resolved.isEmpty() ? normalizeKey(springAi) : resolved;
    }

    private static String normalizeKey(String key) {
        if (key == null) {
            return "";
        }
        final String trimmed = key.trim();
        // Placeholders are matched after trimming and case-sensitively, so " not-configured "
        // counts as empty but "Not-Configured" is kept as a key.
        return PLACEHOLDERS.contains(trimmed) ? "" : trimmed;
    }

    public String provider() {
        return provider;
    }

    public boolean isMistral() {
        return "mistral".equals(provider);
    }

    public boolean isAnthropic() {
        return "anthropic".equals(provider);
    }

    /** User-facing provider name. */
    public String providerDisplayName() {
        return isMistral() ? "Mistral" : isAnthropic() ? "Anthropic" : "OpenAI";
    }

    /** Spring property holding the active provider's API key. */
    public String apiKeyProperty() {
        return isMistral() ? "spring.ai.mistralai.api-key"
                : isAnthropic() ? "spring.ai.anthropic.api-key" : "spring.ai.openai.api-key";
    }

    /** True when an API key is present for the active provider. */
    public boolean isEnabled() {
        final String key = activeApiKey();
        return key != null && !key.isBlank();
    }

    private String activeApiKey() {
        // Any provider other than mistral or anthropic reads the OpenAI key and model here and in
        // the sibling selectors, while provider() still returns the unrecognized name.
        return isMistral() ? mistralApiKey : isAnthropic() ? anthropicApiKey : openAiApiKey;
    }

    public String model() {
        return isMistral() ? mistralModel : isAnthropic() ? anthropicModel : openAiModel;
    }

    public int maxToolRounds() {
        return maxToolRounds;
    }

    public String reasoningEffort() {
        return reasoningEffort;
    }
}
