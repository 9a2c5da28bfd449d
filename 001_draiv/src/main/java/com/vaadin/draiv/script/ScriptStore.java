package com.vaadin.draiv.script;

import com.vaadin.draiv.store.StoreException;

/**
 * Stores {@link Script}s and provides CRUD operations.
 * <p>
 * Extends {@link ScriptSource} (read access + {@code list}/{@code load}/
 * {@code exists}) with the mutating operations. Use the
 * {@link ScriptSource} view when only reads are required.
 */
public interface ScriptStore extends ScriptSource {

    void save(Script script);

    void delete(String name);

    /** Registers a listener notified when the store's content changes. */
    void addChangeListener(Runnable listener);

    /** Unregisters a previously added change listener. */
    void removeChangeListener(Runnable listener);

    /**
     * The source script is untouched. The copy shares its inputs and steps lists.
     */
    default Script duplicate(String existingName, String newName) {
        if (exists(newName)) {
            throw new StoreException("Script '" + newName + "' already exists");
        }
        Script copy = load(existingName).withName(newName);
        save(copy);
        return copy;
    }

    default Script rename(String existingName, String newName) {
        // Renaming to the same name performs no write and returns the stored script.
        if (existingName.equals(newName)) {
            return load(existingName);
        }
        if (exists(newName)) {
            throw new StoreException("Script '" + newName + "' already exists");
        }
        Script renamed = load(existingName).withName(newName);
        // The new name is saved before the old one is deleted, so a failure in between leaves both
        // stored rather than neither.
        save(renamed);
        delete(existingName);
        return renamed;
    }
}
