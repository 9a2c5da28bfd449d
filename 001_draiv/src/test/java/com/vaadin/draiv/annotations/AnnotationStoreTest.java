package com.vaadin.draiv.annotations;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for {@link AnnotationStore}: save/merge/delete, the Copilot file shape, the
 * preserve-unrelated-keys contract, and the view-path filter (including a leading
 * slash).
 */
class AnnotationStoreTest {

    /** Save persists then {@code list()} returns it; {@code save} assigns {@code id}/createdAt/updatedAt. */
    @Test
    void save_then_list_round_trips(@TempDir Path tmp) {
        AnnotationStore store = newStore(tmp);
        // id, createdAt and updatedAt are passed as null so the assertions below can only pass if
        // the store fills them in.
        Annotation saved = store.save(new Annotation(null, "Move this button below the form.", "/", null, null,
                List.of(new Annotation.Selection("Button \"Save\"", "MainView > Button[1]", null, null))));

        assertThat(saved.id()).isNotBlank();
        assertThat(saved.createdAt()).isNotNull();
        assertThat(saved.updatedAt()).isNotNull();
        assertThat(store.list()).containsExactly(saved);
    }

    /** {@code merge} updates non-null text, preserves createdAt, refreshes updatedAt. */
    @Test
    void merge_updates_text_keeps_createdAt(@TempDir Path tmp) {
        AnnotationStore store = newStore(tmp);
        Annotation initial = store.save(new Annotation(null, "first", "/", null, null, List.of()));

        // The patch leaves viewPath, selections and the other fields null. Only id, text and the
        // timestamps are checked, so this test says nothing about how null fields are treated.
        Annotation merged = store
                .merge(new Annotation(initial.id(), "second", null, null, null, null))
                .orElseThrow();

        assertThat(merged.id()).isEqualTo(initial.id());
        assertThat(merged.text()).isEqualTo("second");
        assertThat(merged.createdAt()).isEqualTo(initial.createdAt());
        // isAfterOrEqualTo rather than isAfter, because save and merge can run within the same
        // clock tick.
        assertThat(merged.updatedAt()).isAfterOrEqualTo(initial.updatedAt());
    }

    /** {@code delete} of an id that is not there reports false. */
    @Test
    void delete_returns_false_when_absent(@TempDir Path tmp) {
        AnnotationStore store = newStore(tmp);
        assertThat(store.delete("missing")).isFalse();
    }

    /** {@code listByView} filters on viewPath. */
    @Test
    void filter_by_view_path(@TempDir Path tmp) {
        AnnotationStore store = newStore(tmp);
        store.save(new Annotation(null, "a", "/", null, null, List.of()));
        // "about" is saved without a leading slash. The filter must match the stored form exactly.
        store.save(new Annotation(null, "b", "about", null, null, List.of()));

        assertThat(store.listByView("/")).hasSize(1);
        assertThat(store.listByView("about")).hasSize(1);
        assertThat(store.listByView("missing")).isEmpty();
    }

    /**
     * The viewPath filter tolerates a leading or trailing slash on the query path, while
     * {@code "/"} still matches only the root view.
     */
    @Test
    void filter_by_view_path_tolerates_leading_slash(@TempDir Path tmp) {
        AnnotationStore store = newStore(tmp);
        store.save(new Annotation(null, "a", "tasks", null, null, List.of()));
        store.save(new Annotation(null, "b", "/", null, null, List.of()));

        assertThat(store.listByView("tasks")).hasSize(1);
        assertThat(store.listByView("/tasks")).hasSize(1);
        assertThat(store.listByView("tasks/")).hasSize(1);
        // Even though slashes are tolerated, "/" must not match "tasks". The root view stays
        // distinct from a path that only differs by its slashes.
        assertThat(store.listByView("/")).hasSize(1);
        assertThat(store.listByView("/")).extracting(Annotation::text).containsExactly("b");
    }

    /** The on-disk file keeps Copilot's {@code comments[]} shape. */
    @Test
    void file_uses_copilot_shape(@TempDir Path tmp) throws Exception {
        AnnotationStore store = newStore(tmp);
        store.save(new Annotation(null, "hello", "/", null, null,
                List.of(new Annotation.Selection("Button \"Save\"", "MainView > Button[1]", null, null))));

        Path file = tmp.resolve("vaadin-copilot.json");
        assertThat(Files.exists(file)).isTrue();
        JsonNode root = new ObjectMapper().readTree(Files.readString(file));
        assertThat(root.has("comments")).isTrue();
        JsonNode first = root.path("comments").get(0);
        assertThat(first.path("text").asText()).isEqualTo("hello");
        assertThat(first.path("viewPath").asText()).isEqualTo("/");
        assertThat(first.path("selections").isArray()).isTrue();
        // ISO-8601 timestamp with a Z suffix.
        assertThat(first.path("createdAt").asText()).matches(".*T.*Z");
    }

    /** A pre-existing non-comments key survives a save. */
    @Test
    void preserves_unrelated_keys(@TempDir Path tmp) throws Exception {
        Path file = tmp.resolve("vaadin-copilot.json");
        // The file is seeded before the store is constructed, so the extra key is already present
        // when the store first reads it.
        Files.writeString(file, "{\"comments\":[],\"other\":{\"keep\":true}}\n");
        AnnotationStore store = newStore(tmp);
        store.save(new Annotation(null, "hi", "/", null, null, List.of()));

        JsonNode root = new ObjectMapper().readTree(Files.readString(file));
        // The "other" object must still be there after the store rewrites the file with the new
        // comment.
        assertThat(root.path("other").path("keep").asBoolean()).isTrue();
    }

    private static AnnotationStore newStore(Path tmp) {
        // Tests that read the file directly resolve this same name under the temp dir, so the name
        // must match theirs.
        return new AnnotationStore(tmp.resolve("vaadin-copilot.json").toString());
    }
}
