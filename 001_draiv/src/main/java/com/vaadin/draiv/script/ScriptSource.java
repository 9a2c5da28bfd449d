package com.vaadin.draiv.script;

import java.util.List;

/**
 * Read-only access to stored {@link Script}s. {@link ScriptStore} adds the
 * mutating operations on top.
 */
public interface ScriptSource {

    List<String> list();

    Script load(String name);

    /**
     * ScriptStore's default duplicate and rename use this to refuse overwriting an existing name.
     */
    boolean exists(String name);
}
