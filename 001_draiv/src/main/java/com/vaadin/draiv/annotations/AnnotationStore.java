/*
 * Keeps annotations in the "comments" array of one JSON file and rereads that file on every call
 * instead of caching it. list, listByView, get, save, merge and delete are synchronized, so each
 * write's read, modify, write and notify steps run as one unit within this instance. A write
 * rebuilds the root object from what is on disk, swaps only the comments array, and writes the
 * whole document back, so other top-level keys survive. Listeners added through addChangeListener
 * run after each write that actually changed the file.
 */
package com.vaadin.draiv.annotations;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Thin store over {@code ./vaadin-copilot.json} (configurable). Every other
 * top-level key is preserved on save — we read the file, swap in the current
 * comments, and re-serialize, leaving siblings untouched.
 */
@Service
public class AnnotationStore {

    private static final String COMMENTS_KEY = "comments";

    private final Path file;
    private final ObjectMapper mapper;
    private final List<Runnable> changeListeners = new ArrayList<>();

    public AnnotationStore(
            @Value("${draiv.annotations.path:./vaadin-copilot.json}")
            String path) {
        // A relative path is resolved against the process working directory once, here, so later
        // changes to that directory do not move the file.
        this.file = Path.of(path).toAbsolutePath().normalize();
        this.mapper = new ObjectMapper();
        this.mapper.registerModule(new JavaTimeModule());
        this.mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Null fields are dropped on write mapper-wide, which also covers nodes built by
        // valueToTree in writeAll.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        try {
            // Guards a path with no parent, such as a filesystem root, where createDirectories
            // would have nothing to create.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create annotations dir", e);
        }
    }

    public Path file() {
        return file;
    }

    // -- Read --

    public synchronized List<Annotation> list() {
        return readAll();
    }

    /**
     * Annotations scoped to a given {@code viewPath}, compared after
     * normalization. A {@code null} viewPath returns all annotations.
     */
    public synchronized List<Annotation> listByView(String viewPath) {
        if (viewPath == null) {
            return list();
        }
        // Both sides are normalized, so a request for "/tasks/" matches a stored "tasks". An
        // annotation whose viewPath is null normalizes to null and never matches.
        String wanted = normalizeViewPath(viewPath);
        return readAll().stream()
                .filter(a -> wanted.equals(normalizeViewPath(a.viewPath())))
                .toList();
    }

    /**
     * Canonicalize a router view path: strips one leading slash and one
     * trailing slash, so {@code tasks}, {@code tasks/}, {@code /tasks} and
     * {@code /tasks/} all become {@code "tasks"}. Null and {@code "/"} are
     * returned unchanged.
     */
    private static String normalizeViewPath(String viewPath) {
        if (viewPath == null || viewPath.equals("/")) {
            return viewPath;
        }
        String p = viewPath.startsWith("/") ? viewPath.substring(1) : viewPath;
        // The length check keeps a lone slash. For "//", stripping the leading slash leaves "/",
        // which is then returned as is rather than emptied.
        if (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public synchronized Optional<Annotation> get(String id) {
        // id must be non-null because it is the receiver of equals.
        return readAll().stream().filter(a -> id.equals(a.id())).findFirst();
    }

    // -- Write --

    public synchronized Annotation save(Annotation incoming) {
        Instant now = Instant.now();
        List<Annotation> all = readAll();

        String id = incoming.id();
        // Three cases follow. No id means a new record with a random UUID. An id not found in the
        // file inserts a new record under that id. A known id updates the stored record.
        Annotation existing = id == null ? null : all.stream()
                .filter(a -> id.equals(a.id()))
                .findFirst()
                .orElse(null);

        Annotation result;
        if (existing == null) {
            // Defaults for a new record are text "", viewPath "/", and the caller's createdAt when
            // one is given, otherwise now.
            result = new Annotation(
                    id == null ? UUID.randomUUID().toString() : id,
                    incoming.text() == null ? "" : incoming.text(),
                    incoming.viewPath() == null ? "/" : incoming.viewPath(),
                    incoming.createdAt() == null ? now : incoming.createdAt(),
                    now,
                    incoming.selections());
            all.add(result);
        } else {
            // On update, createdAt always comes from the stored record. selections is taken from
            // incoming exactly, so a null there writes no selections.
            result = new Annotation(
                    existing.id(),
                    incoming.text() == null ? existing.text() : incoming.text(),
                    incoming.viewPath() == null ? existing.viewPath() : incoming.viewPath(),
                    existing.createdAt(),
                    now,
                    incoming.selections());
            // Every stored entry carrying this id is replaced, not just the first.
            all.replaceAll(a -> existing.id().equals(a.id()) ? result : a);
        }
        // The file is written before listeners fire, so a listener that calls list() sees the new
        // state. This works because synchronized locks are reentrant on the same thread.
        writeAll(all);
        fireChanged();
        return result;
    }

    /**
     * Merge a partial update into an existing annotation. Keeps id and
     * createdAt, takes text and viewPath from the patch when present, and
     * replaces selections only when the patch carries a non-empty list.
     * Returns empty when no annotation with the patch's id exists.
     */
    public synchronized Optional<Annotation> merge(Annotation patch) {
        if (patch.id() == null) {
            throw new IllegalArgumentException("merge requires id");
        }
        List<Annotation> all = readAll();
        Annotation existing = all.stream()
                .filter(a -> patch.id().equals(a.id()))
                .findFirst()
                .orElse(null);
        if (existing == null) {
            return Optional.empty();
        }
        // Given a patch {id, text:"x"}, the stored viewPath and selections are kept and only text
        // and updatedAt change.
        Annotation merged = new Annotation(
                existing.id(),
                patch.text() == null ? existing.text() : patch.text(),
                patch.viewPath() == null ? existing.viewPath() : patch.viewPath(),
                existing.createdAt(),
                Instant.now(),
                patch.selections() == null || patch.selections().isEmpty()
                        ? existing.selections()
                        : patch.selections());
        all.replaceAll(a -> existing.id().equals(a.id()) ? merged : a);
        writeAll(all);
        fireChanged();
        return Optional.of(merged);
    }

    public synchronized boolean delete(String id) {
        List<Annotation> all = readAll();
        // Every entry with this id is removed. When none match, the file is not rewritten and no
        // listener runs.
        boolean removed = all.removeIf(a -> id.equals(a.id()));
        if (removed) {
            writeAll(all);
            fireChanged();
        }
        return removed;
    }

    // -- Change listeners --

    public synchronized void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public synchronized void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void fireChanged() {
        // Iterating a copy lets a listener add or remove listeners while running without a
        // ConcurrentModificationException.
        for (Runnable r : List.copyOf(changeListeners)) {
            try {
                r.run();
            } catch (RuntimeException ignored) {
                // best-effort — a broken listener mustn't fail the write
            }
        }
    }

    // -- Internals --

    private List<Annotation> readAll() {
        // A missing file, blank content or a non-array comments value all yield a new mutable
        // list, because save appends to the list it gets back.
        if (!Files.isRegularFile(file)) {
            return new ArrayList<>();
        }
        try {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            if (content.isBlank()) {
                return new ArrayList<>();
            }
            JsonNode root = mapper.readTree(content);
            // path returns a missing node rather than null when the key is absent, so the isArray
            // check covers that case.
            JsonNode commentsNode = root.path(COMMENTS_KEY);
            if (!commentsNode.isArray()) {
                return new ArrayList<>();
            }
            List<Annotation> out = new ArrayList<>(commentsNode.size());
            for (JsonNode node : commentsNode) {
                // With the mapper's default settings, an entry holding a field Annotation lacks
                // fails to bind. The resulting IOException is rethrown below as
                // UncheckedIOException.
                out.add(mapper.treeToValue(node, Annotation.class));
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private void writeAll(List<Annotation> annotations) {
        try {
            // The root is reread from disk here instead of being passed in from readAll, so keys
            // written by other tools since that read are kept.
            ObjectNode root = currentRoot();
            ArrayNode array = mapper.createArrayNode();
            for (Annotation a : annotations) {
                array.add(mapper.valueToTree(a));
            }
            root.set(COMMENTS_KEY, array);
            String json = mapper.writeValueAsString(root);
            // CREATE plus TRUNCATE_EXISTING overwrites the file in place, creating it on first
            // save.
            Files.writeString(file, json, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    private ObjectNode currentRoot() throws IOException {
        if (!Files.isRegularFile(file)) {
            return mapper.createObjectNode();
        }
        String content = Files.readString(file, StandardCharsets.UTF_8);
        if (content.isBlank()) {
            return mapper.createObjectNode();
        }
        JsonNode parsed = mapper.readTree(content);
        // A root that is an array or scalar is dropped, and the file becomes an object holding
        // only comments.
        if (parsed instanceof ObjectNode obj) {
            return obj.deepCopy();
        }
        return mapper.createObjectNode();
    }

    // Package-private iterator over the stored annotations.
    Iterator<Annotation> iterator() {
        // The iterator walks a list read once at this call, so later saves are not reflected. It
        // is not synchronized, unlike the public readers.
        return readAll().iterator();
    }
}
