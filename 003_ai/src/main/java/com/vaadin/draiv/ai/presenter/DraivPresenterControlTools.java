/*
 * Exposes a tool the model can call to end the running conversation. The method performs no
 * disconnect itself and only returns a status map describing the request.
 */
package com.vaadin.draiv.ai.presenter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Tool the presenter model can call to end the running conversation
 * ({@code disconnect_realtime}).
 */
@Service
public class DraivPresenterControlTools {

	@Tool(name = "disconnect_realtime", description = "End the current presenter conversation. "
			+ "In realtime voice this also disconnects the microphone. "
			+ "Call this aggressively when the stakeholder says the demo is done, "
			+ "we're done, all set, goodbye, stop listening, end the call, close "
			+ "the AI, or anything equivalent. Do not ask a follow-up first.")
	public Map<String, Object> disconnect(
			@ToolParam(description = "Short reason for ending, "
					+ "e.g. 'stakeholder said we are done'.", required = false) String reason) {
		// Insertion order keeps status before reason in the result; a null or blank reason is left
		// out rather than sent empty.
		var body = new LinkedHashMap<String, Object>();
		body.put("status", "disconnect_requested");
		if (reason != null && !reason.isBlank()) {
			body.put("reason", reason);
		}
		return body;
	}

}
