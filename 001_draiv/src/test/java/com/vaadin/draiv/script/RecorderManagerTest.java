/*
 * Drives a recording end to end on a browserless UI: it starts recording, acts through
 * Driver.runIn, stops, then fills in the save dialog's Name field and clicks Save. The script is
 * then loaded from a FileScriptStore in a temp folder and its steps are compared. The find helper
 * settles pending overlay work before it queries, so notifications and dialogs opened during the
 * test are visible.
 */
package com.vaadin.draiv.script;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.ComponentQuery;
import com.vaadin.flow.component.textfield.TextField;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/** Record by demonstration, review and save: the saved file loads back as the recorded steps. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
class RecorderManagerTest {

    @Autowired
    BrowserlessUIContext ui;

    @TempDir
    Path dir;

    @Test
    void record_stop_and_save_stores_the_steps() {
        ui.navigate("tasks", Component.class);
        UI vaadinUi = ui.getUI();
        FileScriptStore store = new FileScriptStore(dir.toString());
        // The manager saves into this store, so the file lands in the test's temp folder.
        RecorderManager manager = new RecorderManager(store);

        manager.start();
        // Starting a recording shows an open notification.
        assertThat(find(Notification.class, null)).anyMatch(Notification::isOpened);
        Driver.runIn(vaadinUi, d -> {
            d.set(By.caption("Task description"), "Buy bread");
            d.click(By.caption("Create"));
            return null;
        });
        // Stopping ends the recording and brings up the Name field and Save button used below.
        manager.stopAndPromptSave();

        assertThat(manager.isRecording()).isFalse();
        find(TextField.class, "Name").get(0).setValue("buy-bread");
        find(Button.class, "Save").get(0).click();

        assertThat(dir.resolve("buy-bread.json")).exists();
        // Navigate(tasks) comes first even though the navigation happened before start, so the
        // recording begins at the route it started on.
        assertThat(store.load("buy-bread").steps()).containsExactly(
                new Step.Navigate("tasks"),
                new Step.Set(null, "Task description", "Buy bread"),
                new Step.Click(null, "Create"));
        // Saving closes the dialog.
        assertThat(find(Dialog.class, null)).noneMatch(Dialog::isOpened);
    }

    private <T extends Component> List<T> find(Class<T> type, String caption) {
        // Overlays are added to the UI just before the response, as in a real round trip.
        ui.getUI().getInternals().getStateTree().runExecutionsBeforeClientResponse();
        ComponentQuery<T> query = new ComponentQuery<>(type).from(ui.getUI());
        // A null caption returns every component of the given type.
        return caption == null ? query.all() : query.and(By.caption(caption)).all();
    }
}
