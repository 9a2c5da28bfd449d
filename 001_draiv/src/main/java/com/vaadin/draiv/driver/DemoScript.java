package com.vaadin.draiv.driver;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;

import java.time.LocalDate;

/**
 * Walks the Tasks view — the same interactions a user would perform by
 * hand, expressed as Driver calls, ending with a text snapshot.
 */
public final class DemoScript {

    private DemoScript() {
    }

    /** Creates a task through caption-addressed controls. Returns a snapshot. */
    public static String run(UI ui) {
        return Driver.runIn(ui, driver -> {
            driver.navigate("");
            driver.navigate("tasks");
            driver.set(By.caption("Task description"), "Buy milk");
            // The due date is seven days after the server's current date.
            driver.set(By.caption("Due date"), LocalDate.now().plusDays(7));
            driver.click(By.caption("Create"));
            // The snapshot is taken after the click, so it reflects the state once the task is
            // created.
            return driver.describe();
        });
    }
}
