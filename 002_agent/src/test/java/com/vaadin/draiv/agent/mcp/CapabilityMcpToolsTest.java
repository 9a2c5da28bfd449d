/*
 * Calls the CapabilityMcpTools bean directly on a browserless UI, the same way the MCP server
 * does. inspect prints the screen with a sel=#N alias for each component, apply and applyMany act
 * through a capability and an operation, and navigate changes the route. The tests cover replies
 * that show only what changed, a screen already shown being answered as unchanged, the wording of
 * errors, capability listing and the briefing, a scope that forbids navigation, and an instance
 * with no UI to drive. The alias helper reads aliases out of an inspect result so they can be
 * passed back as selectors.
 */
package com.vaadin.draiv.agent.mcp;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.CoreTestApplication;
import com.vaadin.draiv.agent.mcp.CapabilityMcpTools.ApplyStep;
import com.vaadin.draiv.agent.mcp.CapabilityMcpTools.ToolResult;
import com.vaadin.draiv.fixtures.CapabilityFixtureView;
import com.vaadin.draiv.session.AgentScope;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The capability tools on a live browserless UI, through CatalogAccess as the MCP server calls them. */
@SpringBootTest(classes = CoreTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.MOCK,
        properties = "draiv.session.demo-identity=true")
class CapabilityMcpToolsTest {

    @Autowired
    BrowserlessUIContext ui;

    @Autowired
    CapabilityMcpTools tools;

    /** The sel=#N alias on the first inspect line that contains {@code text}. */
    private static String alias(String screen, String text) {
        // Without DOTALL the dots stop at line ends, so the match stays on one line, and the
        // greedy .* takes that line's last sel=; for example, TextField label="Name"
        // can=[settable, readable] sel=#3 gives #3.
        Matcher m = Pattern.compile(".*" + Pattern.quote(text) + ".* sel=(#\\d+)").matcher(screen);
        // When no line has the text, the failure message prints the whole screen.
        assertThat(m.find()).as("a line with %s in:%n%s", text, screen).isTrue();
        return m.group(1);
    }

    @Test
    void inspect_then_apply_by_handle_answers_with_what_changed() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);

        // With all three arguments null, inspect returns the full tree.
        String screen = tools.inspect(null, null, null);
        assertThat(screen).contains("TextField label=\"Name\" can=[settable, readable] sel=#");
        // apply takes the alias, the capability key, the operation and its arguments; the last
        // argument is left null.
        ToolResult result = tools.apply(alias(screen, "label=\"Name\""), "settable", "set", List.of("Ada"), null);

        assertThat(view.name.getValue()).isEqualTo("Ada");
        assertThat(result.status()).isEqualTo("ok");
        // The reply lists the changes as lines marked with a plus sign rather than printing the
        // whole screen.
        assertThat(result.description()).startsWith("Changed on the screen:")
                .contains("+ ").contains("value=\"Ada\"");
        // The reply showed only the change, so a plain inspect prints the tree again.
        assertThat(tools.inspect(null, null, null)).contains("TextField label=\"Name\" value=\"Ada\"");
    }

    @Test
    void apply_many_runs_a_routine_and_stops_at_the_first_failure() {
        ui.navigate("tasks", Component.class);
        String screen = tools.inspect(null, null, null);

        // A selector may be an alias or a map such as text=Create; #999 was never handed out.
        List<ToolResult> results = tools.applyMany(List.of(
                new ApplyStep(alias(screen, "label=\"Task description\""), "settable", "set", List.of("Buy milk"), null),
                new ApplyStep(java.util.Map.of("text", "Create"), "activatable", "activate", null, null),
                new ApplyStep("#999", "activatable", "activate", null, null),
                new ApplyStep(java.util.Map.of("text", "Create"), "activatable", "activate", null, null)));

        // Steps after an error are not run and come back as stopped.
        assertThat(results).extracting(ToolResult::status).containsExactly("ok", "ok", "error", "stopped");
        assertThat(results.get(2).description()).startsWith("Unknown alias #999");
        // The stopped entry says where the batch broke off, step 3 of 4, and includes rowCount=1,
        // matching the single Create that ran.
        assertThat(results.get(3).description()).startsWith("Batch stopped at step 3 of 4")
                .contains("rowCount=1");
    }

    @Test
    void a_screen_already_shown_in_full_is_answered_unchanged() {
        ui.navigate("caps", CapabilityFixtureView.class);

        // Navigating answers with the new screen in full.
        ToolResult landed = tools.navigate("tasks");

        assertThat(landed.status()).isEqualTo("ok");
        assertThat(landed.description()).contains("TaskFormView");
        // Because navigate already showed that screen, the next inspect answers UNCHANGED instead
        // of printing it.
        assertThat(tools.inspect(null, null, null)).isEqualTo(CapabilityMcpTools.UNCHANGED);
        // A further inspect prints the screen again, so UNCHANGED is not repeated.
        assertThat(tools.inspect(null, null, null)).contains("TaskFormView");
    }

    @Test
    void errors_an_agent_can_act_on() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        String screen = tools.inspect(null, null, null);
        String go = alias(screen, "text=\"Go\"");
        // The alias was taken before the button was removed, so it now points at nothing.
        view.remove(view.go);

        assertThat(tools.apply(go, "activatable", "activate", null, null).description())
                .startsWith("No component matches " + go + " any more");
        // A JSON selector that matches no component gets a different message from a stale alias.
        assertThat(tools.apply("{\"label\":\"Nope\"}", "activatable", "activate", null, null).description())
                .startsWith("No component on the screen matches the selector");
        assertThat(tools.apply("#4711", "settable", "set", List.of("x"), null).description())
                .startsWith("Unknown alias #4711");
        // The message lists the registered routes, caps among them, so the caller can pick one.
        assertThat(tools.navigate("no-such-route").description())
                .contains("Route 'no-such-route' is not registered").contains("\"caps\"");
        view.name.setReadOnly(true);
        // A read-only field refuses set, and the description is just read-only.
        assertThat(tools.apply(alias(screen, "label=\"Name\""), "settable", "set", List.of("x"), null).description())
                .isEqualTo("read-only");
    }

    @Test
    void list_capabilities_names_the_operations() {
        ui.navigate("caps", CapabilityFixtureView.class);

        var all = tools.listCapabilities(null);

        // Each capability comes back as a map with a key entry.
        assertThat(all).extracting(m -> m.get("key"))
                .contains("settable", "activatable", "readable", "selectable", "indexable", "itemClickable");
        assertThat(tools.briefing()).startsWith(CapabilityMcpTools.BRIEFING_HEADING).contains("set(value: Object)");
    }

    @Test
    void a_scope_confined_to_the_view_refuses_navigation() {
        CapabilityFixtureView view = ui.navigate("caps", CapabilityFixtureView.class);
        // Confines the agent to the view; applyTo returns a registration that is removed in
        // finally, so later tests on the UI are not confined.
        var scope = AgentScope.within(view).applyTo(ui.getUI());
        try {
            assertThat(tools.navigate("tasks").description()).startsWith("Navigation is not allowed");
        } finally {
            scope.remove();
        }
    }

    @Test
    void without_a_live_ui_the_call_fails_with_a_hint() {
        // A supplier that gives no UI and a fresh alias registry, so this instance has no UI of
        // its own to fall back on.
        CapabilityMcpTools detached = new CapabilityMcpTools(new CatalogAccess(Optional::empty, new AliasRegistry()));
        UI current = UI.getCurrent();
        // Clearing the current UI leaves nothing to drive; it is restored in finally for the tests
        // that follow.
        UI.setCurrent(null);
        try {
            assertThatThrownBy(() -> detached.inspect(null, null, null))
                    .isInstanceOf(IllegalStateException.class)
                    .hasMessageStartingWith("No live Vaadin UI is available to drive");
        } finally {
            UI.setCurrent(current);
        }
    }
}
