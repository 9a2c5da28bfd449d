/*
 * Keeps an in-memory buffer of the latest diagnostic entries, each stamped with an increasing
 * sequence number and the current instant, and also logs each one at info level. record, recent
 * and clear synchronize on the instance, so appending with trimming, snapshot copies and clearing
 * never interleave. The String overload wraps its message as {"message": ...} and delegates to the
 * JsonNode form.
 */
package com.vaadin.draiv.ai.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RealtimeDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(RealtimeDiagnostics.class);
    private static final int MAX_ENTRIES = 300;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Never reset by clear(), so sequence numbers keep rising for the life of the bean.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final Deque<Entry> entries = new ArrayDeque<>();

    public synchronized Entry record(String type, JsonNode detail) {
        Entry entry = new Entry(sequence.incrementAndGet(), Instant.now(), type,
                detail == null ? MAPPER.createObjectNode() : detail);
        entries.addLast(entry);
        while (entries.size() > MAX_ENTRIES) entries.removeFirst();
        // Logs the detail as passed in; a null detail is stored as an empty object but logged as
        // "{}" by compact.
        log.info("Realtime diag #{} {} {}", entry.sequence(), type, compact(detail));
        return entry;
    }

    public Entry record(String type, String message) {
        ObjectNode detail = MAPPER.createObjectNode();
        detail.put("message", message == null ? "" : message);
        return record(type, detail);
    }

    public synchronized List<Entry> recent() {
        return new ArrayList<>(entries);
    }

    public synchronized void clear() {
        entries.clear();
    }

    private static String compact(JsonNode detail) {
        if (detail == null || detail.isNull()) return "{}";
        String raw = detail.toString();
        // Only the log line is shortened: 897 characters plus "..." caps it at 900. The stored
        // detail is kept whole.
        return raw.length() <= 900 ? raw : raw.substring(0, 897) + "...";
    }

    public record Entry(
            long sequence,
            Instant at,
            String type,
            JsonNode detail) {
    }
}
