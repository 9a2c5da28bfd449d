/*
 * Builds a DraivScriptTools over a file store in a JUnit temporary folder. It sends saveScript two
 * bad requests and then a good one, and checks that the store stays empty until the valid save,
 * after which the listing holds exactly that script.
 */
package com.vaadin.draiv.ai.script;

import com.vaadin.draiv.script.FileScriptStore;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** save_script checks the JSON and the name before anything is written. */
class DraivScriptToolsTest {

    @TempDir
    Path dir;

    @Test
    void save_script_writes_a_valid_script_and_refuses_bad_json_or_a_name_mismatch() {
        FileScriptStore store = new FileScriptStore(dir.toString());
        DraivScriptTools tools = new DraivScriptTools(store, Optional::empty);
        String json = """
                {"name": "add-task", "description": "Adds a task",
                 "inputs": [{"name": "description", "type": "string"}],
                 "steps": [{"op": "navigate", "to": "tasks"},
                           {"op": "set", "label": "Task description", "value": "${description}"},
                           {"op": "click", "label": "Create"}]}""";

        assertThatThrownBy(() -> tools.saveScript("other-name", json))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("does not match");
        // The name matches here, so this refusal comes from the JSON check rejecting the unknown
        // "fly" step, not from the name check.
        assertThatThrownBy(() -> tools.saveScript("add-task", "{\"name\": \"add-task\", \"steps\": [{\"op\": \"fly\"}]}"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("Invalid script JSON");
        // Neither refused call wrote anything, so the directory still holds no script.
        assertThat(store.list()).isEmpty();

        // The three entries under "steps" give a step count of 3.
        assertThat(tools.saveScript("add-task", json).stepCount()).isEqualTo(3);
        assertThat(tools.listScripts()).extracting(DraivScriptTools.ScriptSummary::name).containsExactly("add-task");
    }
}
