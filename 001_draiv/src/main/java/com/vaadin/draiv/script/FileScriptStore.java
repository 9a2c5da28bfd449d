/*
 * Keeps scripts as JSON files in one folder and tells registered listeners after each save or
 * delete. A script's name gives its file name, and every name must pass the name pattern in fileOf
 * before it becomes a path, so a file never lands outside the folder. Reads and writes share the
 * instance's lock, but save and delete release it before the listeners run. Jackson writes each
 * Script as indented JSON, with java.time values written as text rather than numbers.
 */
package com.vaadin.draiv.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vaadin.draiv.store.ItemNotFoundException;
import com.vaadin.draiv.store.StoreException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * {@link ScriptStore} over a folder ({@code ./draiv-scripts}, configurable): one
 * {@code <name>.json} file per script, the file name being the script's name.
 */
@Service
public class FileScriptStore implements ScriptStore {

    /** A name is used as a file name, so it is kept to letters, digits, underscore, hyphen and dot. */
    private static final Pattern VALID_NAME = Pattern.compile("[a-zA-Z0-9_\\-][a-zA-Z0-9_.\\-]*");
    /**
     * list strips this suffix, and a temp file ends in .json.tmp, so a half-written save never
     * shows up as a script.
     */
    private static final String SUFFIX = ".json";

    private final Path folder;
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * Copy-on-write, so a listener may add or remove listeners while fireChange iterates, and
     * registering needs no lock.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    public FileScriptStore(@Value("${draiv.scripts.path:./draiv-scripts}") String path) {
        // Made absolute and normalized once, so the default ./draiv-scripts is fixed against the
        // working directory at construction, and folder() reports a full path.
        this.folder = Path.of(path).toAbsolutePath().normalize();
    }

    public Path folder() {
        return folder;
    }

    @Override
    public synchronized List<String> list() {
        // A folder that does not exist yet means no scripts; the first save creates it.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only .json files count, and names come back sorted: b.json, a.json and notes.txt
            // give [a, b].
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(SUFFIX))
                    .map(n -> n.substring(0, n.length() - SUFFIX.length()))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new StoreException("Could not list scripts in " + folder, e);
        }
    }

    @Override
    public synchronized Script load(String name) {
        Path file = fileOf(name);
        // Checked after fileOf, so an invalid name fails with StoreException, and a valid but
        // absent name fails with ItemNotFoundException.
        if (!Files.isRegularFile(file)) {
            throw new ItemNotFoundException("Script", name);
        }
        try {
            return mapper.readValue(file.toFile(), Script.class);
        } catch (IOException e) {
            throw new StoreException("Could not read script '" + name + "': " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized boolean exists(String name) {
        // The name is matched first, so an invalid name simply does not exist here instead of
        // throwing as fileOf would.
        return VALID_NAME.matcher(name).matches() && Files.isRegularFile(fileOf(name));
    }

    /** Writes the script to {@code <name>.json}, replacing any script of that name. */
    @Override
    public void save(Script script) {
        synchronized (this) {
            Path file = fileOf(script.name());
            try {
                // Makes the folder on the first save.
                Files.createDirectories(folder);
                // Written beside the target and moved over it, so a reader never sees half a file.
                Path temp = folder.resolve(script.name() + SUFFIX + ".tmp");
                mapper.writeValue(temp.toFile(), script);
                // ATOMIC_MOVE throws an IOException on a file system that cannot move atomically,
                // and that surfaces as StoreException.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new StoreException("Could not save script '" + script.name() + "': " + e.getMessage(), e);
            }
        }
        // Runs outside the lock, so other threads' store calls are not held up while listeners
        // run. It is reached only when the write succeeded; a listener that throws stops the
        // remaining listeners and reaches the caller after the file is already written.
        fireChange();
    }

    @Override
    public void delete(String name) {
        synchronized (this) {
            try {
                // deleteIfExists returning false means there was no file, and that is reported as
                // not found rather than ignored.
                if (!Files.deleteIfExists(fileOf(name))) {
                    throw new ItemNotFoundException("Script", name);
                }
            } catch (IOException e) {
                throw new StoreException("Could not delete script '" + name + "': " + e.getMessage(), e);
            }
        }
        fireChange();
    }

    @Override
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void fireChange() {
        changeListeners.forEach(Runnable::run);
    }

    private Path fileOf(String name) {
        if (name == null || !VALID_NAME.matcher(name).matches()) {
            throw new StoreException("Invalid script name '" + name
                    + "': use letters, digits, underscore, hyphen and dot");
        }
        // For example, add-task resolves to <folder>/add-task.json, while ../escape never gets
        // here because its leading dot and its slash fail the pattern.
        return folder.resolve(name + SUFFIX);
    }
}
