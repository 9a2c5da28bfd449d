package com.vaadin.draiv.ai.mcp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Assigns a small stable integer to each {@code sel} handle the dispatcher
 * returns, so the LLM can refer to a component with a short token ({@code #3}
 * or a bare {@code 3}) instead of the raw, opaque handle the framework emits.
 *
 * <p>
 * Aliases are kept per scope (one driven UI). Within a scope the same handle
 * always gets the same number until the scope is reset; a number that is not
 * known in the scope resolves to {@code null}.
 */
@Component
public class AliasRegistry {

    /**
     * The two maps are always inverses of each other. The counter only grows, so within a scope an
     * alias is never reused until reset. A table is guarded only by the synchronized methods
     * below.
     */
    private static final class Table {
        final Map<String, Integer> handleToAlias = new HashMap<>();
        final Map<Integer, String> aliasToHandle = new HashMap<>();
        int counter = 0;
    }

    /* scopeKey -> that scope's table. */
    private final Map<String, Table> byScope = new ConcurrentHashMap<>();

    /**
     * Return the alias for {@code handle} in {@code scopeKey}, minting the next one
     * if it has not been seen in that scope.
     */
    public synchronized int alias(String scopeKey, String handle) {
        // Created on first use. resolve uses get instead, so a lookup never creates a table.
        Table table = byScope.computeIfAbsent(scopeKey, k -> new Table());
        Integer existing = table.handleToAlias.get(handle);
        if (existing != null) {
            return existing;
        }
        // Pre-increment makes the first alias 1. For example, handles a, b, a get 1, 2, 1.
        int next = ++table.counter;
        table.handleToAlias.put(handle, next);
        table.aliasToHandle.put(next, handle);
        return next;
    }

    /**
     * Resolve a numeric alias in {@code scopeKey} back to its handle, or {@code null} if that scope has no such alias.
     */
    public synchronized String resolve(String scopeKey, int ordinal) {
        Table table = byScope.get(scopeKey);
        return table == null ? null : table.aliasToHandle.get(ordinal);
    }

    /**
     * Drop all aliases for {@code scopeKey}.
     */
    public synchronized void reset(String scopeKey) {
        // The next alias call starts again at 1, so an old #3 may then name a different handle.
        byScope.remove(scopeKey);
    }
}
