package com.vaadin.draiv.headless;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * In-memory ring of recent runs; not persisted, so a restart empties it.
 *
 * <p>Bounded at 200 records; the oldest are discarded on overflow.
 */
public class RunHistory {

    private static final int MAX = 200;

    private final Deque<RunRecord> records = new ArrayDeque<>();

    /**
     * Appends the run, discarding the oldest records beyond the ring capacity.
     */
    public synchronized void add(RunRecord record) {
        // Newest at the head; after the 201st add, removeLast drops the oldest.
        records.addFirst(record);
        while (records.size() > MAX) {
            records.removeLast();
        }
    }

    /**
     * @return the recent runs, newest first.
     */
    public synchronized List<RunRecord> recent() {
        // A copy, so callers iterate without holding this lock or seeing later adds.
        return Collections.unmodifiableList(new ArrayList<>(records));
    }
}
