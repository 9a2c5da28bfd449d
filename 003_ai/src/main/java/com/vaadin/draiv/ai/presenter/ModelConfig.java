package com.vaadin.draiv.ai.presenter;

import com.vaadin.draiv.ai.realtime.RealtimeProperties;
import com.vaadin.flow.spring.annotation.UIScope;

import org.springframework.stereotype.Component;

/**
 * Runtime override for which models the three modes use. Starts empty (meaning
 * "use the configured defaults"), and each mode can be overridden
 * independently.
 *
 * <p>
 * Not persisted — the override lives only for the lifetime of the UI.
 *
 * <p>
 * UI-scoped so each browser tab gets its own picker state.
 */
@Component
@UIScope
public class ModelConfig {

	private final TextPresenterProperties textDefaults;
	private final RealtimeProperties realtimeDefaults;

	/**
	 * A null field means no override. Every setter turns a blank value into null, so passing "" or
	 * "  " clears an override.
	 */
	private String chatModel;
	private String assistModel;
	private String talkModel;
	/**
	 * Has no effective variant; null is handed on to mean the default effort.
	 */
	private String chatEffort;

	public ModelConfig(TextPresenterProperties textDefaults,
			RealtimeProperties realtimeDefaults) {
		this.textDefaults = textDefaults;
		this.realtimeDefaults = realtimeDefaults;
	}

	/** Chat model override, or null when none is set. */
	public String chatModel() {
		return blankToNull(chatModel);
	}

	public String assistModel() {
		return blankToNull(assistModel);
	}

	public String talkModel() {
		return blankToNull(talkModel);
	}

	public String effectiveChatModel() {
		var v = chatModel();
		return v == null ? textDefaults.model() : v;
	}

	/**
	 * Assist falls back to the same text default as Chat. Only Talk uses the realtime default.
	 */
	public String effectiveAssistModel() {
		var v = assistModel();
		return v == null ? textDefaults.model() : v;
	}

	public String effectiveTalkModel() {
		var v = talkModel();
		return v == null ? realtimeDefaults.model() : v;
	}

	public void setChatModel(String model) {
		this.chatModel = blankToNull(model);
	}

	/** User-chosen reasoning effort, or null for the default. */
	public String chatEffort() {
		return blankToNull(chatEffort);
	}

	public void setChatEffort(String effort) {
		this.chatEffort = blankToNull(effort);
	}

	public void setAssistModel(String model) {
		this.assistModel = blankToNull(model);
	}

	public void setTalkModel(String model) {
		this.talkModel = blankToNull(model);
	}

	private static String blankToNull(String s) {
		return s == null || s.isBlank() ? null : s;
	}

}
