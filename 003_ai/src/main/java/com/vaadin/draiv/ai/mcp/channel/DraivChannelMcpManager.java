/*
 * Tracks MCP client sessions keyed by random UUID and pushes annotation batches to the most
 * recently touched ready session as a JSON-RPC notification. A session counts as ready only once
 * it is initialized and has an event stream attached. The lifecycle calls that create or drop
 * readiness (mark initialized, attach, detach, close) re-check overall readiness and run the
 * registered listeners only when it flips between true and false. Annotation list, save and delete
 * requests go straight to the shared store under the instance lock. They come back as JSON result
 * objects built with one shared mapper.
 */
package com.vaadin.draiv.ai.mcp.channel;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vaadin.draiv.annotations.Annotation;
import com.vaadin.draiv.annotations.AnnotationStore;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DraivChannelMcpManager {

	/**
	 * Outbound push channel for one session; a send that throws IOException is treated by the
	 * dispatch loop as a dead stream.
	 */
	interface EventStream {

		void send(JsonNode notification) throws IOException;

		void close();

	}

	public record ChannelDispatchResult(boolean delivered, String sessionId,
			int annotationCount, String message) {
	}

	private record McpSession(String id, String protocolVersion,
			String clientName) {
	}

	/**
	 * Time values are written as ISO-8601 strings rather than numeric timestamps, and null fields
	 * are left out of every node this mapper serializes.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	static final String TOOL_NAME = "draiv_annotations";

	private final AnnotationStore store;
	private final Map<String, SessionState> sessions = new ConcurrentHashMap<>();
	private final List<Runnable> connectionListeners = new CopyOnWriteArrayList<>();
	/**
	 * Readiness last reported to listeners, compared against hasReadySession so listeners run on
	 * transitions only, not on every lifecycle call.
	 */
	private volatile boolean lastReadyState;

	private static final class SessionState {
		private final McpSession session;
		private volatile boolean initialized;
		/**
		 * nanoTime values only order sessions by recency within this JVM, for dispatch and
		 * client-name lookup; they are not wall-clock times.
		 */
		private volatile long lastTouched = System.nanoTime();
		private volatile EventStream stream;

		private SessionState(McpSession session) {
			this.session = session;
		}

		private boolean isReady() {
			// Both conditions are needed: an initialized session without a stream has nowhere to
			// send, and a stream on an uninitialized session has not finished the handshake.
			return initialized && stream != null;
		}

		private void touch() {
			lastTouched = System.nanoTime();
		}
	}

	public DraivChannelMcpManager(AnnotationStore store) {
		this.store = store;
	}

	public AnnotationStore store() {
		return store;
	}

	/**
	 * The new session starts neither initialized nor streaming, so it cannot change readiness and
	 * no listener check is needed.
	 */
	public String createSession(String protocolVersion, String clientName) {
		var sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, new SessionState(
				new McpSession(sessionId, protocolVersion, clientName)));
		return sessionId;
	}

	public boolean hasSession(String sessionId) {
		return sessions.containsKey(sessionId);
	}

	public void markInitialized(String sessionId) {
		var session = sessions.get(sessionId);
		// Unknown ids are ignored, e.g. an initialized notification arriving after closeSession.
		if (session != null) {
			session.initialized = true;
			session.touch();
			fireConnectionListenersIfChanged();
		}
	}

	/**
	 * Attach an SSE stream WITHOUT flipping {@code initialized}, closing any
	 * previously attached stream. The {@code initialized} flip happens in
	 * {@link #markInitialized} once the client's
	 * {@code notifications/initialized} arrives.
	 */
	public void attachStream(String sessionId, EventStream stream) {
		var session = sessions.get(sessionId);
		if (session == null) {
			// A stream offered for an unknown session is closed at once so it is not left open
			// with no owner.
			stream.close();
			return;
		}
		var previous = session.stream;
		session.stream = stream;
		session.touch();
		// Re-attaching the same stream instance must not close it; only a different earlier stream
		// is closed.
		if (previous != null && previous != stream) {
			previous.close();
		}
		fireConnectionListenersIfChanged();
	}

	public void detachStream(String sessionId, EventStream expectedStream) {
		var session = sessions.get(sessionId);
		if (session == null) {
			return;
		}
		// Identity check: a late detach for an old stream must not clear a newer stream that
		// attachStream put in place meanwhile.
		if (session.stream == expectedStream) {
			session.stream = null;
			fireConnectionListenersIfChanged();
		}
	}

	public void closeSession(String sessionId) {
		var removed = sessions.remove(sessionId);
		if (removed != null && removed.stream != null) {
			removed.stream.close();
		}
		// Runs even when nothing was removed; the readiness comparison makes that a no-op unless
		// the state actually changed.
		fireConnectionListenersIfChanged();
	}

	public void closeAllSessions() {
		// Loops over a copy of the keys; remove can still return null if another thread closed
		// that session first.
		for (var sessionId : List.copyOf(sessions.keySet())) {
			var removed = sessions.remove(sessionId);
			if (removed != null && removed.stream != null) {
				removed.stream.close();
			}
		}
		fireConnectionListenersIfChanged();
	}

	public boolean hasReadySession() {
		return sessions.values().stream().anyMatch(SessionState::isReady);
	}

	/**
	 * Returns the client name reported in the most recently touched READY
	 * session, or {@code null} if no session is ready.
	 */
	public String getReadyClientName() {
		return sessions.values().stream()
				.filter(SessionState::isReady)
				.max(Comparator.comparingLong(s -> s.lastTouched))
				.map(s -> s.session.clientName())
				.orElse(null);
	}

	public void addConnectionListener(Runnable listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(Runnable listener) {
		connectionListeners.remove(listener);
	}

	/**
	 * Synchronized, so concurrent attach and detach calls read and record readiness one at a time.
	 */
	private synchronized void fireConnectionListenersIfChanged() {
		var ready = hasReadySession();
		if (ready == lastReadyState) {
			return;
		}
		lastReadyState = ready;
		for (var l : connectionListeners) {
			try {
				l.run();
			} catch (Exception ignored) {
				// Listeners are best-effort; never let one break the
				// others or the manager itself.
			}
		}
	}

	public ChannelDispatchResult sendAddressAnnotations(String viewPath,
			List<Annotation> annotations) {
		var payload = toArrayNode(annotations);
		// Ready sessions are ordered newest touch first, e.g. sessions touched at 9 and 5 are
		// tried as 9 then 5, and the result is a fixed list so concurrent changes do not disturb
		// the loop.
		var candidates = sessions.values().stream().filter(SessionState::isReady)
				.sorted(Comparator.comparingLong((SessionState s) -> s.lastTouched)
						.reversed())
				.toList();

		for (var candidate : candidates) {
			// Read once into a local so the send, detach and close all act on the same instance
			// even if another thread swaps the session's stream.
			var stream = candidate.stream;
			try {
				stream.send(channelNotification(viewPath, payload));
				// A successful send counts as activity, keeping this session first in line for the
				// next dispatch.
				candidate.touch();
				return new ChannelDispatchResult(true, candidate.session.id(),
						payload.size(),
						"Sent annotations to session " + candidate.session.id());
			} catch (IOException e) {
				// A failed send drops the stream that failed (not one attached meanwhile), so this
				// session stops counting as ready and listeners hear of it, and the loop moves on to
				// the next candidate.
				detachStream(candidate.session.id(), stream);
				// Closed here as well, since detachStream only clears the reference and leaves the
				// stream itself open.
				stream.close();
			}
		}
		// Reached when no session is ready or every send failed; the count still reports how many
		// annotations were in the payload.
		return new ChannelDispatchResult(false, null, payload.size(),
				"No connected MCP client is listening on the Draiv Channel");
	}

	/**
	 * Reads annotations directly from the {@link AnnotationStore}, filtered by
	 * view path when one is given.
	 *
	 * <p>
	 * The {@code synchronized} methods serialise store access across
	 * concurrent tool calls and MCP request threads.
	 */
	public synchronized ObjectNode listAnnotations(String viewPath) {
		List<Annotation> annotations = viewPath != null && !viewPath.isBlank()
				? store.listByView(viewPath)
				: store.list();
		var array = toArrayNode(annotations);
		var result = MAPPER.createObjectNode();
		result.put("action", "list");
		result.put("count", array.size());
		result.set("annotations", array);
		return result;
	}

	public synchronized ObjectNode saveAnnotation(ObjectNode incoming) {
		var id = textValue(incoming, "id");
		var text = textValue(incoming, "text");
		var viewPath = textValue(incoming, "viewPath");
		var selections = readSelections(incoming.get("selections"));
		// createdAt + updatedAt are left null here for the store to handle.
		// Defaults cover a tool caller omitting text or viewPath.
		Annotation toSave = new Annotation(id,
				text == null ? "" : text,
				viewPath == null ? "/" : viewPath,
				null, null, selections);
		var saved = store.save(toSave);
		var result = MAPPER.createObjectNode();
		result.put("action", "save");
		result.set("annotation", MAPPER.valueToTree(saved));
		// Read from the store after saving, so the count includes the annotation just saved.
		result.put("count", store.list().size());
		return result;
	}

	public synchronized ObjectNode deleteAnnotation(String id) {
		// The deleted flag carries whatever the store returns, and the id is echoed so the caller
		// can match the response to its request.
		var deleted = store.delete(id);
		var result = MAPPER.createObjectNode();
		result.put("action", "delete");
		result.put("deleted", deleted);
		result.put("id", id);
		result.put("count", store.list().size());
		return result;
	}

	private static List<Annotation.Selection> readSelections(JsonNode node) {
		// Missing or non-array selections become an empty list; non-object entries are skipped,
		// and missing or non-text fields inside an object become null.
		if (node == null || !node.isArray()) {
			return List.of();
		}
		var array = (ArrayNode) node;
		var out = new ArrayList<Annotation.Selection>(array.size());
		for (var item : array) {
			if (!item.isObject()) {
				continue;
			}
			out.add(new Annotation.Selection(textValue(item, "component"),
					textValue(item, "treePath"), textValue(item, "source"),
					textValue(item, "anchor")));
		}
		return out;
	}

	private ArrayNode toArrayNode(List<Annotation> annotations) {
		var array = MAPPER.createArrayNode();
		// Null input yields an empty array, so counts come out as zero instead of failing.
		if (annotations == null) {
			return array;
		}
		for (var annotation : annotations) {
			array.add(MAPPER.valueToTree(annotation));
		}
		return array;
	}

	private ObjectNode channelNotification(String viewPath,
			ArrayNode annotations) {
		var params = MAPPER.createObjectNode();
		params.put("content", channelContent(viewPath, annotations));

		var meta = params.putObject("meta");
		meta.put("event_type", "address_annotations");
		meta.put("view_path", viewPath);
		// Written as a string, unlike the numeric count in the list, save and delete results.
		meta.put("annotation_count", String.valueOf(annotations.size()));
		meta.put("dispatched_at", Instant.now().toString());
		// The tool name is mentioned in the content only, not in meta.

		var notification = MAPPER.createObjectNode();
		notification.put("jsonrpc", "2.0");
		notification.put("method", "notifications/claude/channel");
		notification.set("params", params);
		return notification;
	}

	private String channelContent(String viewPath, ArrayNode annotations) {
		return """
				Address the Draiv stakeholder annotations for this view.

				View path: %s
				Annotation count: %d

				Use the `%s` tool exposed by this MCP server to inspect, update,
				or remove annotations stored in `vaadin-copilot.json`. The
				annotation JSON shape matches Vaadin Copilot's Comments format
				(id, text, viewPath, createdAt, updatedAt, selections[]).
				After you address an annotation, update or delete it so the
				remaining annotations reflect unresolved work.

				Annotations:
				%s
				""".formatted(viewPath, annotations.size(), TOOL_NAME,
				prettyJson(annotations));
	}

	static String textValue(JsonNode node, String fieldName) {
		// Yields null for a null node, a missing field or a non-text value, e.g. an id of 5 as a
		// number gives null rather than "5".
		return Optional.ofNullable(node).map(n -> n.get(fieldName))
				.filter(JsonNode::isTextual).map(JsonNode::asText).orElse(null);
	}

	static String prettyJson(JsonNode node) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter()
					.writeValueAsString(node);
		} catch (JsonProcessingException e) {
			// Falls back to the node's plain string form so the channel content is still built if
			// pretty printing fails.
			return String.valueOf(node);
		}
	}

	static ObjectMapper mapper() {
		return MAPPER;
	}

	Map<String, Object> debugSnapshot() {
		// Immutable point-in-time view: the current session count and whether any session is
		// ready.
		return Map.of("sessions", sessions.size(), "ready", hasReadySession());
	}

}
