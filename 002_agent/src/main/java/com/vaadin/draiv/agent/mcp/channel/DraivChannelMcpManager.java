/*
 * Keeps a registry of MCP client sessions and their event streams, pushes annotation batches to
 * the most recently active ready client, and serves list, save and delete of stored annotations as
 * JSON. A session is created first, then marked initialized and given a stream, and it counts as
 * ready only once it has both. Each change to a session's initialization or stream rechecks
 * overall readiness, and listeners are called only when that readiness flips. Session state lives
 * in a concurrent map with volatile fields, while the store operations are synchronized on the
 * manager.
 */
package com.vaadin.draiv.agent.mcp.channel;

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
     * One client's outgoing event channel; a send that throws IOException is treated by
     * sendAddressAnnotations as a dead stream.
     */
    interface EventStream {
        void send(JsonNode event) throws IOException;

        void close();
    }

    /**
     * When delivered is false, sessionId is null, but annotationCount still carries the size of
     * the payload that was offered.
     */
    public record ChannelDispatchResult(boolean delivered, String sessionId, int annotationCount, String message) {
    }

    private record McpSession(String id, String protocolVersion, String clientName) {
    }

    /**
     * JavaTimeModule together with disabled timestamps writes java.time values as ISO-8601
     * strings, and NON_NULL leaves null fields out of every annotation and response node.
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
     * Readiness as last reported to listeners; it starts false, so the first session that becomes
     * ready triggers a call.
     */
    private volatile boolean lastReadyState;

    private static final class SessionState {
        private final McpSession session;
        private volatile boolean initialized;
        /**
         * A nanoTime reading that is only compared between sessions to order them by recency,
         * never read as a clock time.
         */
        private volatile long lastTouched = System.nanoTime();
        private volatile EventStream stream;

        private SessionState(McpSession session) {
            this.session = session;
        }

        /**
         * Both conditions are needed, so a stream attached before initialization leaves the
         * session not ready until markInitialized runs.
         */
        private boolean isReady() {
            return initialized && stream != null;
        }

        private void touch() {
            this.lastTouched = System.nanoTime();
        }
    }

    public DraivChannelMcpManager(AnnotationStore store) {
        this.store = store;
    }

    public AnnotationStore store() {
        return store;
    }

    /**
     * The new session is uninitialized and has no stream, so readiness cannot change here and no
     * listener check is needed.
     */
    public String createSession(String protocolVersion, String clientName) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new SessionState(
                new McpSession(sessionId, protocolVersion, clientName)));
        return sessionId;
    }

    public boolean hasSession(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    /**
     * An unknown id is ignored without error.
     */
    public void markInitialized(String sessionId) {
        SessionState session = sessions.get(sessionId);
        if (session != null) {
            session.initialized = true;
            session.touch();
            fireConnectionListenersIfChanged();
        }
    }

    public void attachStream(String sessionId, EventStream stream) {
        SessionState session = sessions.get(sessionId);
        // A stream offered for an unknown session is closed at once, so it is not left open.
        if (session == null) {
            stream.close();
            return;
        }
        EventStream previous = session.stream;
        session.stream = stream;
        session.touch();
        // The identity check keeps a re-attach of the same stream from closing the stream that was
        // just installed.
        if (previous != null && previous != stream) {
            previous.close();
        }
        fireConnectionListenersIfChanged();
    }

    public void detachStream(String sessionId, EventStream expectedStream) {
        SessionState session = sessions.get(sessionId);
        if (session == null) {
            return;
        }
        // Identity comparison makes a late detach of an old stream a no-op once a newer stream has
        // replaced it.
        if (session.stream == expectedStream) {
            session.stream = null;
            fireConnectionListenersIfChanged();
        }
    }

    public void closeSession(String sessionId) {
        SessionState removed = sessions.remove(sessionId);
        if (removed != null && removed.stream != null) {
            removed.stream.close();
        }
        // Runs even for an unknown id; that is harmless because listeners only hear about a flip.
        fireConnectionListenersIfChanged();
    }

    public void closeAllSessions() {
        // Iterates over a snapshot of the keys, and remove may return null if another thread
        // closed that session first.
        for (String sessionId : List.copyOf(sessions.keySet())) {
            SessionState removed = sessions.remove(sessionId);
            if (removed != null && removed.stream != null) {
                removed.stream.close();
            }
        }
        fireConnectionListenersIfChanged();
    }

    /**
     * Returns {@code true} when at least one initialized MCP session has an open
     * event stream, i.e. an MCP client is actually connected and ready to
     * receive channel events.
     */
    public boolean hasReadySession() {
        return sessions.values().stream().anyMatch(SessionState::isReady);
    }

    /**
     * Returns the client name of the most recently touched ready session, or
     * {@code null} when no client is connected.
     */
    public String getReadyClientName() {
        // A ready session created with a null client name also yields null here.
        return sessions.values().stream()
                .filter(SessionState::isReady)
                .max(Comparator.comparingLong(s -> s.lastTouched))
                .map(s -> s.session.clientName())
                .orElse(null);
    }

    /**
     * Registers a listener that is called when the overall ready state of the
     * manager changes (i.e. goes from {@code false} to {@code true} or vice versa).
     * Listeners are called from the thread that mutates the session state.
     */
    public void addConnectionListener(Runnable listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(Runnable listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Listeners run only on a true/false flip of overall readiness, so repeated changes in the
     * same state cause no calls. A listener that throws does not stop the remaining listeners.
     * Synchronized, so concurrent attach and detach calls read and record readiness one at a time.
     */
    private synchronized void fireConnectionListenersIfChanged() {
        boolean ready = hasReadySession();
        if (ready == lastReadyState) {
            return;
        }
        lastReadyState = ready;
        for (Runnable listener : connectionListeners) {
            try {
                listener.run();
            } catch (Exception ignored) {
                // listener errors must not break session management
            }
        }
    }

    /**
     * Ready sessions are tried from newest touch to oldest, and the first send that succeeds ends
     * the loop, so only one client receives the batch. For example, with A touched at 5 and B at
     * 9, B is tried first; if B throws, B is detached and A receives the batch with its id in the
     * result.
     */
    public ChannelDispatchResult sendAddressAnnotations(String viewPath, List<Annotation> annotations) {
        ArrayNode payload = toArrayNode(annotations);
        List<SessionState> candidates = sessions.values().stream()
                .filter(SessionState::isReady)
                .sorted(Comparator.comparingLong((SessionState session) -> session.lastTouched).reversed())
                .toList();

        for (SessionState candidate : candidates) {
            // The volatile field is read once so that send, detach and close all act on the same
            // stream object.
            EventStream stream = candidate.stream;
            try {
                // The notification is rebuilt on each attempt, so dispatched_at reflects the
                // actual send time.
                stream.send(channelNotification(viewPath, payload));
                candidate.touch();
                return new ChannelDispatchResult(true, candidate.session.id(),
                        payload.size(), "Sent annotations to session " + candidate.session.id());
            } catch (IOException e) {
                // Only the stream that failed is detached, so one attached meanwhile stays, and
                // listeners hear when readiness flips.
                detachStream(candidate.session.id(), stream);
                stream.close();
            }
        }

        return new ChannelDispatchResult(false, null, payload.size(),
                "No connected MCP client is listening on the Draiv Channel");
    }

    public synchronized ObjectNode listAnnotations(String viewPath) {
        // A null or blank view path lists every annotation in the store.
        List<Annotation> annotations = viewPath == null || viewPath.isBlank()
                ? store.list()
                : store.listByView(viewPath);
        ArrayNode array = toArrayNode(annotations);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("action", "list");
        result.put("count", array.size());
        result.set("annotations", array);
        return result;
    }

    /**
     * Fields that are absent or not text are read as null; text then becomes "" and viewPath
     * becomes "/", while id and the two timestamps go to the store as given. The returned count is
     * the store total after saving.
     */
    public synchronized ObjectNode saveAnnotation(ObjectNode incoming) {
        String id = textValue(incoming, "id");
        String text = textValue(incoming, "text");
        String viewPath = textValue(incoming, "viewPath");
        List<Annotation.Selection> selections = readSelections(incoming.get("selections"));

        Annotation toSave = new Annotation(
                id,
                text == null ? "" : text,
                viewPath == null ? "/" : viewPath,
                null,
                null,
                selections);
        Annotation saved = store.save(toSave);

        ObjectNode result = MAPPER.createObjectNode();
        result.put("action", "save");
        result.set("annotation", MAPPER.valueToTree(saved));
        result.put("count", store.list().size());
        return result;
    }

    public synchronized ObjectNode deleteAnnotation(String id) {
        // The flag is whatever the store reports for this id, and count is taken after the delete.
        boolean deleted = store.delete(id);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("action", "delete");
        result.put("deleted", deleted);
        result.put("id", id);
        result.put("count", store.list().size());
        return result;
    }

    /**
     * Input that is not an array yields an empty list, and items that are not objects are skipped.
     * For example, [{"component":"Button"}, 5] yields one Selection with component "Button" and
     * the other three fields null.
     */
    private static List<Annotation.Selection> readSelections(JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        ArrayNode array = (ArrayNode) node;
        List<Annotation.Selection> out = new ArrayList<>(array.size());
        for (JsonNode item : array) {
            if (!item.isObject()) {
                continue;
            }
            out.add(new Annotation.Selection(
                    textValue(item, "component"),
                    textValue(item, "treePath"),
                    textValue(item, "source"),
                    textValue(item, "anchor")));
        }
        return out;
    }

    private ArrayNode toArrayNode(List<Annotation> annotations) {
        ArrayNode array = MAPPER.createArrayNode();
        // A null list produces an empty array, so callers always get a node.
        if (annotations == null) {
            return array;
        }
        for (Annotation annotation : annotations) {
            array.add(MAPPER.valueToTree(annotation));
        }
        return array;
    }

    private ObjectNode channelNotification(String viewPath, ArrayNode annotations) {
        ObjectNode params = MAPPER.createObjectNode();
        params.put("content", channelContent(viewPath, annotations));

        ObjectNode meta = params.putObject("meta");
        meta.put("event_type", "address_annotations");
        meta.put("view_path", viewPath);
        meta.put("annotation_count", String.valueOf(annotations.size()));
        meta.put("dispatched_at", Instant.now().toString());

        // The message carries no id, which makes it a JSON-RPC 2.0 notification that expects no
        // reply; every meta value, including annotation_count, is sent as a string.
        ObjectNode notification = MAPPER.createObjectNode();
        notification.put("jsonrpc", "2.0");
        notification.put("method", "notifications/claude/channel");
        notification.set("params", params);
        return notification;
    }

    /**
     * Builds the prompt text the client receives: the view path, the count, the name of the tool
     * to call, and the annotations as pretty-printed JSON.
     */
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
                """.formatted(viewPath, annotations.size(), TOOL_NAME, prettyJson(annotations));
    }

    /**
     * Returns null for a null node, a missing field or a field that is not textual, so a number
     * such as 42 gives null rather than "42".
     */
    static String textValue(JsonNode node, String fieldName) {
        return Optional.ofNullable(node)
                .map(n -> n.get(fieldName))
                .filter(JsonNode::isTextual)
                .map(JsonNode::asText)
                .orElse(null);
    }

    static String prettyJson(JsonNode node) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (JsonProcessingException e) {
            // If serialization fails, the node's own toString is returned, so building the message
            // never throws.
            return String.valueOf(node);
        }
    }

    static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Reports the session count and current readiness, not each session's details.
     */
    Map<String, Object> debugSnapshot() {
        return Map.of(
                "sessions", sessions.size(),
                "ready", hasReadySession());
    }
}
