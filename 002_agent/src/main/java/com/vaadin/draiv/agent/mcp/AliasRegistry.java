/*
 * Hands out per-scope integer aliases for string handles and maps them back. Each scope owns a
 * table of two mirrored maps and a counter. All three methods synchronize on the registry, so the
 * plain HashMaps inside a table are only touched under that lock.
 */
package com.vaadin.draiv.agent.mcp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class AliasRegistry {

    private static final class Table {
        final Map<String, Integer> handleToAlias = new HashMap<>();
        final Map<Integer, String> aliasToHandle = new HashMap<>();
        int counter = 0;
    }

    private final Map<String, Table> byScope = new ConcurrentHashMap<>();

    public synchronized int alias(String scope, String handle) {
        var table = byScope.computeIfAbsent(scope, ignored -> new Table());
        Integer existing = table.handleToAlias.get(handle);
        if (existing != null) {
            return existing;
        }
        // Pre-increment makes a scope's first alias 1 and its second 2; after reset the scope
        // starts again at 1.
        int next = ++table.counter;
        table.handleToAlias.put(handle, next);
        table.aliasToHandle.put(next, handle);
        return next;
    }

    public synchronized String resolve(String scope, int ordinal) {
        var table = byScope.get(scope);
        return table == null ? null : table.aliasToHandle.get(ordinal);
    }

    public synchronized void reset(String scope) {
        byScope.remove(scope);
    }
}
