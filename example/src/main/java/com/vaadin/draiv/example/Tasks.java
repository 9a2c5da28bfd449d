package com.vaadin.draiv.example;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/** The app's tasks, shared by every tab and by headless macro runs. In memory. */
@Component
public class Tasks {

    /** One task: what to do, and when (null for no due date). */
    public record Task(String description, LocalDate dueDate) {
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    public void add(Task task) {
        tasks.add(task);
    }

    public List<Task> all() {
        return List.copyOf(tasks);
    }
}
