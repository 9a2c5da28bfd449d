package com.vaadin.draiv.agent.mcp;

import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.driver.Lookup;
import com.vaadin.draiv.session.AssistedUi;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.flow.automation.ai.ActResult;
import com.vaadin.flow.automation.ai.AutomationCatalog;
import com.vaadin.flow.automation.ai.NodeView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.query.By;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.router.RouteConfiguration;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * MCP tools that inspect and drive the live Vaadin UI.
 * <p>
 * Each tool runs against the UI resolved through the {@link DrivenUiResolver},
 * as that UI's actor and user identity. The agent's view of the UI is the
 * indented structural snapshot produced by {@code describe_ui}, and it drives
 * the UI by passing the {@code ref} values it just read.
 */
@Service
public class DraivMcpTools {
    private final DrivenUiResolver resolver;

    public DraivMcpTools(DrivenUiResolver resolver) {
        this.resolver = resolver;
    }

    @Tool(name = "describe_ui", description = "Compact text snapshot of the live view as a Vaadin component tree (one component per line with id, label, value, and a stable tree-path ref). Call this BEFORE answering any factual question about the UI ('which priorities exist?', 'is there a notes field?', 'what does the form look like?') and BEFORE any off-script action. Never guess UI structure from memory of the demo script.")
    public String describeUi() {
        // This uses the same summary projection and renderer as the success path of toToolResult,
        // so describe_ui and the post-action output read alike.
        return withCatalog(cat -> render(cat.inspect(null, DescribeOptions.summary())));
    }
    @Tool(name = "navigate", description = "Navigate the live Vaadin UI to a route. Use an empty string for the root view. Returns the new view's describe_ui output. Only call when the stakeholder explicitly asks to go somewhere off-script.")
    public ToolResult navigate(@ToolParam(description = "Route path without leading slash. Empty string for root.") String location) {
        // A null location is treated as the root. Surrounding whitespace is trimmed and only one
        // leading slash is removed, so " /tasks " becomes "tasks" and "//tasks" becomes "/tasks".
        String target = normalizePath(location);
        RouteConfiguration routeConfig = RouteConfiguration.forApplicationScope();
        // The empty root path skips the registry check. An unknown route fails before any UI work,
        // and the error lists every registered template, deduplicated and sorted, so the agent can
        // retry with a valid one.
        if (!target.isEmpty() && !routeConfig.isPathAvailable(target)) {
            String available = routeConfig.getAvailableRoutes().stream().map(r -> "\"" + r.getTemplate() + "\"").distinct().sorted().collect(Collectors.joining(", "));
            return ToolResult.error("Route '" + target + "' is not registered. Available routes: [" + available + "]. Pass an empty string for the root view.");
        }
        return withCatalog(cat -> toToolResult(cat.navigate(target), cat));
    }
    @Tool(name = "set_value", description = "Set a value on a visible field in the live Vaadin UI. Identify the field by id when known, otherwise by visible/accessible label or placeholder. Date fields accept ISO yyyy-MM-dd. Returns the updated describe_ui. Only call for off-script stakeholder requests - during the scripted demo, demo_next is authoritative.")
    public ToolResult setValue(@ToolParam(description = "Component id. Preferred when known.", required = false) String id, @ToolParam(description = "Visible label, accessible label, placeholder, or button caption.", required = false) String label, @ToolParam(description = "Value to set. Date fields accept ISO yyyy-MM-dd.") String value) {
        // targetOf runs inside the catalog action. If both id and label are missing, its
        // IllegalArgumentException is raised after the UI has already been resolved.
        return withCatalog(cat -> toToolResult(cat.set(targetOf(id, label), value), cat));
    }
    @Tool(name = "click", description = "Click a visible button or actionable element in the live Vaadin UI. Identify it by id when known, otherwise by caption or accessible label. Returns the updated describe_ui. Only call for off-script stakeholder requests - during the scripted demo, demo_next is authoritative.")
    public ToolResult click(@ToolParam(description = "Component id. Preferred when known.", required = false) String id, @ToolParam(description = "Visible button caption or accessible label.", required = false) String label) {
        return withCatalog(cat -> toToolResult(cat.activate(targetOf(id, label)), cat));
    }
    @Tool(name = "list_options", description = "Return the options of a Select/ComboBox/RadioButtonGroup/etc. by tree-path ref. describe_ui only shows the first 5 options inline plus an optionCount - call this when you need the full list or to search within a long one. Returns { items, totalCount, matchedCount?, offset, limit }.")
    public Map<String, Object> listOptions(
            @ToolParam(description = "A ref from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path, e.g. \"TaskListView > Select(label:'Status')\".") String ref,
            @ToolParam(description = "Case-insensitive substring filter. Omit for unfiltered.", required = false) String query,
            @ToolParam(description = "Zero-based paging offset. Default 0.", required = false) Integer offset,
            @ToolParam(description = "Page size. Default 20, max 100.", required = false) Integer limit) {
        // Only the defaults, offset 0 and page size 20, are applied here. Any other bounds on
        // offset and limit are left to Lookup.
        return withLiveDriver(driver -> Lookup.listOptions(
            driver.ui(),
            ref,
            query,
            offset == null ? 0 : offset,
            limit == null ? Lookup.DEFAULT_LIMIT : limit
        ));
    }
    @Tool(name = "select_row", description = "Select a row in a Grid by tree-path ref + a case-insensitive substring query that uniquely identifies the row (e.g. a description, a name). This fires the Grid's value-change as if the user clicked the row — so master/detail editors and details panels open the same way. Returns the updated describe_ui. Use grid_rows first if you need to confirm which row will match.")
    public ToolResult selectRow(
            @ToolParam(description = "A ref of the Grid from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path, e.g. \"TaskListView > Grid(label:'Tasks')\".") String ref,
            @ToolParam(description = "Case-insensitive substring that uniquely identifies the row (matched against the row's JSON across all columns).") String query) {
        // The grid is addressed through a map keyed "ref", unlike set_value and click, which use
        // an id map or a caption selector.
        return withCatalog(cat -> toToolResult(cat.select(Map.of("ref", ref), query, null), cat));
    }
    @Tool(name = "select_by_index", description = "Select the option/row at a 0-based position (displayed order) in an indexable component — a Grid row or an option component (ComboBox/Select/ListBox/RadioButtonGroup/CheckboxGroup). Use describe_ui / grid_rows / list_options to confirm the order first. Fires the value-change as if the user picked it. Returns the updated describe_ui.")
    public ToolResult selectByIndex(
            @ToolParam(description = "A ref from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path.") String ref,
            @ToolParam(description = "0-based position in displayed order.") int index) {
        return withCatalog(cat -> toToolResult(cat.selectByIndex(Map.of("ref", ref), index), cat));
    }
    @Tool(name = "grid_rows", description = "Return rows of a Grid by tree-path ref. describe_ui only shows columns + rowCount - call this to see actual rows or to find a specific row by substring. Each row is the bean projected to JSON; correlate JSON keys with the returned 'columns' headers. Returns { columns, rows, totalCount, matchedCount?, offset, limit }. Prefer this over describe_ui for any question about grid contents.")
    public Map<String, Object> gridRows(
            @ToolParam(description = "A ref from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path, e.g. \"TaskListView > Grid(label:'Tasks')\".") String ref,
            @ToolParam(description = "Case-insensitive substring filter applied to each row's JSON. Omit for unfiltered.", required = false) String query,
            @ToolParam(description = "Zero-based paging offset. Default 0.", required = false) Integer offset,
            @ToolParam(description = "Page size. Default 20, max 100.", required = false) Integer limit) {
        // Uses the same defaults as listOptions: offset 0 and page size 20 when omitted.
        return withLiveDriver(driver -> Lookup.gridRows(
            driver.ui(),
            ref,
            query,
            offset == null ? 0 : offset,
            limit == null ? Lookup.DEFAULT_LIMIT : limit
        ));
    }

    /**
     * The target UI, identity and actor are resolved before entering runIn. The action then runs
     * inside Driver.runIn and, within that, inside user.runAs, so the catalog acts as the UI's
     * user. A new catalog is built on every call, so nothing is carried over between tool calls.
     */
    private <T> T withCatalog(Function<AutomationCatalog, T> action) {
        UI target = AssistedUi.target(resolver);
        AssistedUi.Identity user = AssistedUi.identity(resolver);
        // The catalog wraps driver.ui(), the UI the driver runs in, rather than the resolved
        // target directly.
        return Driver.runIn(target, AssistedUi.actor(resolver), driver -> user.runAs(() -> action.apply(new AutomationCatalog(driver.ui()))));
    }

    /**
     * Build the {@code target} the catalog's actions accept: {@code {id}}
     * first, else a caption selector built from {@code label}.
     *
     * @param id    raw value of the {@code id} tool parameter
     * @param label raw value of the {@code label} tool parameter
     * @return a {@code Map} with the id, or, for the label case, the
     *         caption selector
     * @throws IllegalArgumentException when both parameters are
     *                                  missing or blank
     */
    private static Object targetOf(String id, String label) {
        // If both are given, id wins over label. A blank string counts as missing.
        if (id != null && !id.isBlank()) {
            return Map.of("id", id);
        }
        if (label != null && !label.isBlank()) {
            return By.caption(label);
        }
        throw new IllegalArgumentException(
                "Either id or label is required"
        );
    }

    /**
     * Translate an {@link ActResult} into a {@link ToolResult}. On success
     * the body is the post-action snapshot in the catalog's compact
     * {@link DescribeOptions#summary()} projection; on failure it is the
     * joined reasons, else the result's description, else "blocked".
     *
     * @param action the result of the catalog action
     * @param cat    the catalog whose post-state the OK branch
     *               renders; not consulted on the error path
     */
    private static ToolResult toToolResult(ActResult action, AutomationCatalog cat) {
        if (action.ok()) {
            // The snapshot is taken after the action, inside the same catalog call, so it shows
            // the post-action state.
            return ToolResult.ok(render(cat.inspect(null, DescribeOptions.summary())));
        }
        // Reasons take precedence and are joined with "; ", so ["disabled", "hidden"] becomes
        // "disabled; hidden". With no reasons, describe() is used, and "blocked" only when that is
        // null as well.
        String why = action.reasons().isEmpty() ? action.describe() == null ? "blocked" : action.describe() : String.join("; ", action.reasons());
        return ToolResult.error(why);
    }

    /**
     * Render a {@link NodeView} tree as an indented text block, one
     * component per line: two spaces per depth level, type name first,
     * then the populated {@code id=}/{@code label=}/{@code text=}/{@code value=}
     * attributes, the {@code can=} capabilities, a
     * {@code [not-usable ...]} marker with the reasons when the component
     * is not usable, and finally the {@code sel} handle.
     */
    private static String render(NodeView root) {
        StringBuilder sb = new StringBuilder();
        renderInto(root, 0, sb);
        return sb.toString();
    }

    private static void renderInto(NodeView n, int depth, StringBuilder sb) {
        // Each depth level adds two spaces of indent, so a node at depth 2 starts with four
        // spaces.
        sb.append("  ".repeat(depth)).append(n.type());
        if (n.id() != null) {
            sb.append(" id=").append(CatalogAccess.quoted(n.id()));
        }
        if (n.label() != null) {
            sb.append(" label=").append(CatalogAccess.quoted(n.label()));
        }
        if (n.text() != null) {
            sb.append(" text=").append(CatalogAccess.quoted(n.text()));
        }
        if (n.value() != null) {
            sb.append(" value=").append(CatalogAccess.quoted(n.value()));
        }
        if (!n.can().isEmpty()) {
            sb.append(" can=").append(n.can());
        }
        if (!n.usable()) {
            sb.append(" [not-usable ").append(n.reasons()).append(']');
        }
        // sel is always the last attribute, and every component ends with '\n', so the rendered
        // block ends with a newline.
        sb.append(" sel=").append(n.sel()).append('\n');
        // Children are rendered depth-first in their listed order, one level deeper than their
        // parent.
        n.children().forEach(c -> renderInto(c, depth + 1, sb));
    }

    /**
     * This has the same resolution and nesting as withCatalog, but the action gets the Driver
     * itself. The Lookup queries use this because they take driver.ui() rather than a catalog.
     */
    private <T> T withLiveDriver(Function<Driver, T> action) {
        UI target = AssistedUi.target(resolver);
        AssistedUi.Identity user = AssistedUi.identity(resolver);
        return Driver.runIn(
            target,
            AssistedUi.actor(resolver),
            driver -> user.runAs(() -> action.apply(driver))
        );
    }

    private static String normalizePath(String location) {
        if (location == null) {
            return "";
        }
        String stripped = location.trim();
        if (stripped.startsWith("/")) {
            stripped = stripped.substring(1);
        }
        return stripped;
    }

    /**
     * Result of an MCP tool call. Carries a status (ok / error) and
     * a free-form description the agent reads as the tool's output -
     * the screen after the action, or the reason it failed.
     */
    public record ToolResult(String status, String description) {

        /**
         * The status is the fixed string "ok" or "error".
         */
        public static ToolResult ok(String description) {
            return new ToolResult("ok", description);
        }

        public static ToolResult error(String description) {
            return new ToolResult("error", description);
        }
    }
}
