/*
 * Holds scripts in a name-keyed map filled once by the constructor and never changed afterwards;
 * the list, load and exists methods only read that map.
 */
package com.vaadin.draiv.script;

import com.vaadin.draiv.store.ItemNotFoundException;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map-backed {@link ScriptSource}. Script names must be unique. {@link #load} fails fast on an
 * unknown name with {@link ItemNotFoundException}.
 */
public final class InMemoryScriptSource implements ScriptSource {

    private final Map<String, Script> scripts = new LinkedHashMap<>();

    public InMemoryScriptSource(List<Script> scripts) {
        for (Script s : scripts) {
            // Map.put returns the earlier entry, so a second script with the same name is detected
            // here and construction fails.
            if (this.scripts.put(s.name(), s) != null) {
                throw new IllegalArgumentException("Duplicate script name '" + s.name() + "'");
            }
        }
    }

    /**
     * List.of throws NullPointerException if any script passed in is null.
     */
    public static InMemoryScriptSource of(Script... scripts) {
        return new InMemoryScriptSource(List.of(scripts));
    }

    @Override
    public List<String> list() {
        // The map's insertion order is ignored and names come back in natural String order, so
        // "b", "A" is returned as "A", "b".
        return scripts.keySet().stream().sorted(Comparator.naturalOrder()).toList();
    }

    @Override
    public Script load(String name) {
        Script s = scripts.get(name);
        if (s == null) throw new ItemNotFoundException("Script", name);
        return s;
    }

    @Override
    public boolean exists(String name) {
        return scripts.containsKey(name);
    }
}
