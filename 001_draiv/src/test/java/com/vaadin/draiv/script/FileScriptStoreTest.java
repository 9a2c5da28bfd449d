/*
 * Checks FileScriptStore against a temporary folder. A saved script becomes <name>.json, loads
 * back equal, is listed and can be deleted, and listeners are told of each change. Unknown names
 * give ItemNotFoundException, clashing renames and duplicates give StoreException, and a name with
 * a path in it is refused before anything is written.
 */
package com.vaadin.draiv.script;

import com.vaadin.draiv.store.ItemNotFoundException;
import com.vaadin.draiv.store.StoreException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The file-backed store's rules: one {@code <name>.json} per script, unknown and clashing names refused. */
class FileScriptStoreTest {

    /**
     * JUnit gives each test a new empty folder, so list results hold only that test's scripts.
     */
    @TempDir
    Path dir;

    /**
     * Covers an input and four step kinds, including Apply with a list argument, so the equality
     * check after load shows that each one survives the JSON round trip.
     */
    private static Script script(String name) {
        return new Script(name, "Adds a task",
                List.of(new Input("when", Input.InputType.date, "2026-06-18")),
                List.of(new Step.Navigate("tasks"),
                        new Step.Set(null, "Task description", "Buy bread"),
                        new Step.Apply(null, "Names", "selectable", "selectByContentMatching", List.of("Bravo"), null),
                        new Step.Click(null, "Create")));
    }

    @Test
    void saves_one_json_file_per_script_that_loads_back_and_notifies() {
        FileScriptStore store = new FileScriptStore(dir.toString());
        AtomicInteger changes = new AtomicInteger();
        store.addChangeListener(changes::incrementAndGet);

        store.save(script("add-task"));

        assertThat(Files.exists(dir.resolve("add-task.json"))).isTrue();
        assertThat(store.list()).containsExactly("add-task");
        assertThat(store.load("add-task")).isEqualTo(script("add-task"));
        store.delete("add-task");
        assertThat(store.list()).isEmpty();
        // Two changes: one for the save and one for the delete; list and load do not notify.
        assertThat(changes).hasValue(2);
    }

    @Test
    void unknown_names_are_not_found() {
        FileScriptStore store = new FileScriptStore(dir.toString());

        assertThatThrownBy(() -> store.load("missing")).isInstanceOf(ItemNotFoundException.class)
                .hasMessage("Script 'missing' not found");
        assertThatThrownBy(() -> store.delete("missing")).isInstanceOf(ItemNotFoundException.class);
        // exists answers false instead of throwing.
        assertThat(store.exists("missing")).isFalse();
    }

    @Test
    void rename_and_duplicate_refuse_an_existing_name() {
        FileScriptStore store = new FileScriptStore(dir.toString());
        store.save(script("a"));
        store.save(script("b"));

        // b already exists, so renaming a onto it is refused.
        assertThatThrownBy(() -> store.rename("a", "b")).isInstanceOf(StoreException.class)
                .hasMessageContaining("already exists");
        assertThatThrownBy(() -> store.duplicate("a", "b")).isInstanceOf(StoreException.class);
        store.rename("a", "c");
        // a is gone and the list comes back sorted.
        assertThat(store.list()).containsExactly("b", "c");
    }

    @Test
    void a_name_that_is_not_a_plain_file_name_is_refused() {
        FileScriptStore store = new FileScriptStore(dir.toString());

        assertThatThrownBy(() -> store.save(script("../escape"))).isInstanceOf(StoreException.class);
        // Checks that the folder's parent, where ../escape would have resolved, has no such file.
        assertThat(dir.getParent().resolve("escape.json")).doesNotExist();
    }
}
