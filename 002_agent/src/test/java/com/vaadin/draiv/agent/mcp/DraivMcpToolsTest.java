/*
 * Drives a browserless UI through the MCP verb tools in one sequence: fill a field by its label,
 * click a button by its caption, then find the grid by its reference string and read and select
 * its rows. Each step needs the one before it, because the row exists only after Create is
 * clicked. The last assertion checks that setValue rejects a call that has neither an id nor a
 * label.
 */
package com.vaadin.draiv.agent.mcp;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.CoreTestApplication;
import com.vaadin.draiv.fixtures.FixtureTask;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.query.ComponentQuery;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The verb tools: set a field and click by caption, then find and select a grid row. */
@SpringBootTest(classes = CoreTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.MOCK,
        properties = "draiv.session.demo-identity=true")
class DraivMcpToolsTest {

    @Autowired
    BrowserlessUIContext ui;

    @Autowired
    DraivMcpTools tools;

    @Test
    void set_click_and_select_a_row() {
        // Navigation comes first so the tools look up labels and captions among the tasks view's
        // components.
        ui.navigate("tasks", Component.class);

        assertThat(tools.setValue(null, "Task description", "Buy milk").status()).isEqualTo("ok");
        DraivMcpTools.ToolResult clicked = tools.click(null, "Create");
        // The first Grid on the UI is turned into its text reference, the id form that gridRows
        // and selectRow accept.
        String ref = By.refOf(new ComponentQuery<>(Grid.class).from(ui.getUI()).all().get(0)).describe();
        Map<String, Object> rows = tools.gridRows(ref, "milk", null, null);
        // The search text is "MILK" and the row reads "Buy milk", so a passing test shows that the
        // row match ignores case.
        DraivMcpTools.ToolResult selected = tools.selectRow(ref, "MILK");

        assertThat(clicked.description()).contains("Grid can=[readable, selectable, indexable, itemClickable]");
        assertThat(rows.get("rows")).isEqualTo(List.of(Map.of("description", "Buy milk")));
        assertThat(selected.status()).isEqualTo("ok");
        assertThat(ui.findGrid(FixtureTask.class).getSelected()).extracting(FixtureTask::getDescription)
                .containsExactly("Buy milk");
        assertThatThrownBy(() -> tools.setValue(null, null, "x")).hasMessage("Either id or label is required");
    }
}
