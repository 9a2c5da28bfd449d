/*
 * Exposes the live Vaadin UI to an external agent as Spring AI tools. Each call first resolves the
 * target UI with resolver.require() and then runs inside Driver.runIn. Tools that read or act on
 * components build a fresh AutomationCatalog over driver.ui(). Tools that page through grid rows
 * or options hand the driver to Lookup and return its map unchanged. Action tools pass the
 * catalog's ActResult to toToolResult, which re-inspects that same catalog on success. The
 * resulting tree is rendered as indented text, so the agent sees the post-action view in the same
 * format describe_ui produces.
 */
package com.vaadin.draiv.ai.mcp;

import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.driver.Lookup;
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
 * MCP tool surface exposing Draiv's live-UI primitives to an external AI agent.
 * Every tool resolves the currently-tracked live UI via {@link DrivenUiResolver}
 * and runs the operation inside {@link Driver#runIn}.
 * <p>
 * Mutation and navigation tools echo the resulting {@code describe_ui} output
 * so callers can chain without a second round-trip.
 */
@Service
public class DraivMcpTools {

    /**
     * Holds no UI itself; require() is called again on every tool invocation, so each call acts on
     * whichever UI the resolver reports at that moment.
     */
    private final DrivenUiResolver resolver;

    public DraivMcpTools(DrivenUiResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Compact snapshot of the live view as a component tree, rendered from
     * {@link AutomationCatalog#inspect}.
     */
    @Tool(name = "describe_ui", description = "Compact text snapshot of the live view as a Vaadin component tree (one component per line with id, label, value, and a stable tree-path ref). Call this BEFORE answering any factual question about the UI ('which priorities exist?', 'is there a notes field?', 'what does the form look like?') and BEFORE any off-script action. Never guess UI structure from memory of the demo script.")
    public String describeUi() {
        // Uses the same inspect(null, DescribeOptions.summary()) call that toToolResult makes
        // after a successful action, so both outputs share one format.
        return withCatalog(cat -> render(cat.inspect(null, DescribeOptions.summary())));
    }

    @Tool(name = "navigate", description = "Navigate the live Vaadin UI to a route. Use an empty string for the root view. Returns the new view's describe_ui output. Only call when the stakeholder explicitly asks to go somewhere off-script.")
    public ToolResult navigate(
            @ToolParam(description = "Route path without leading slash. Empty string for root.") String location) {
        // Null becomes "" (root), surrounding whitespace is trimmed and one leading slash is
        // dropped, so " /tasks " becomes "tasks".
        String target = normalizePath(location);
        RouteConfiguration routeConfig = RouteConfiguration.forApplicationScope();
        // The empty path is exempt from the registry check because it means the root view. A
        // non-empty path that is not registered is rejected before the UI is touched.
        if (!target.isEmpty() && !routeConfig.isPathAvailable(target)) {
            // Quotes each route template, removes duplicates and sorts them, so templates "tasks"
            // and "about" yield "about", "tasks" in a stable order for the agent to retry with.
            String available = routeConfig.getAvailableRoutes().stream()
                    .map(r -> "\"" + r.getTemplate() + "\"").distinct().sorted()
                    .collect(Collectors.joining(", "));
            return ToolResult.error("Route '" + target
                    + "' is not registered. Available routes: [" + available
                    + "]. Pass an empty string for the root view.");
        }
        // The catalog that performs the navigation also renders the result, so the returned tree
        // reflects the view after the route change.
        return withCatalog(cat -> toToolResult(cat.navigate(target), cat));
    }

    @Tool(name = "set_value", description = "Set a value on a visible field in the live Vaadin UI. Identify the field by id when known, otherwise by visible/accessible label or placeholder. Date fields accept ISO yyyy-MM-dd. Returns the updated describe_ui. Only call for off-script stakeholder requests - during the scripted demo, demo_next is authoritative.")
    public ToolResult setValue(
            @ToolParam(description = "Component id. Preferred when known.", required = false) String id,
            @ToolParam(description = "Visible label, accessible label, placeholder, or button caption.", required = false) String label,
            @ToolParam(description = "Value to set. Date fields accept ISO yyyy-MM-dd.") String value) {
        // targetOf runs inside the lambda, after resolver.require() and within Driver.runIn. A
        // call with neither id nor label therefore fails there with IllegalArgumentException.
        return withCatalog(cat -> toToolResult(cat.set(targetOf(id, label), value), cat));
    }

    @Tool(name = "click", description = "Click a visible button or actionable element in the live Vaadin UI. Identify it by id when known, otherwise by caption or accessible label. Returns the updated describe_ui. Only call for off-script stakeholder requests - during the scripted demo, demo_next is authoritative.")
    public ToolResult click(
            @ToolParam(description = "Component id. Preferred when known.", required = false) String id,
            @ToolParam(description = "Visible button caption or accessible label.", required = false) String label) {
        // Shares set_value's target rule: a non-blank id wins, otherwise the label is matched as a
        // caption.
        return withCatalog(cat -> toToolResult(cat.activate(targetOf(id, label)), cat));
    }

    @Tool(name = "list_options", description = "Return the options of a Select/ComboBox/RadioButtonGroup/etc. by tree-path ref. describe_ui only shows the first 5 options inline plus an optionCount - call this when you need the full list or to search within a long one. Returns { items, totalCount, matchedCount?, offset, limit }.")
    public Map<String, Object> listOptions(
            @ToolParam(description = "A ref from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path, e.g. \"TaskListView > Select(label:'Status')\".") String ref,
            @ToolParam(description = "Case-insensitive substring filter. Omit for unfiltered.", required = false) String query,
            @ToolParam(description = "Zero-based paging offset. Default 0.", required = false) Integer offset,
            @ToolParam(description = "Page size. Default 20, max 100.", required = false) Integer limit) {
        // Only null offset and limit are replaced here, with 0 and Lookup.DEFAULT_LIMIT; any other
        // range handling is left to Lookup.listOptions.
        return withLiveDriver(driver -> Lookup.listOptions(driver.ui(), ref,
                query, offset == null ? 0 : offset, limit == null ? Lookup.DEFAULT_LIMIT : limit));
    }

    @Tool(name = "select_row", description = "Select a row in a Grid by tree-path ref + a case-insensitive substring query that uniquely identifies the row (e.g. a description, a name). This fires the Grid's value-change as if the user clicked the row — so master/detail editors and details panels open the same way. Returns the updated describe_ui. Use grid_rows first if you need to confirm which row will match.")
    public ToolResult selectRow(
            @ToolParam(description = "A ref of the Grid from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path, e.g. \"TaskListView > Grid(label:'Tasks')\".") String ref,
            @ToolParam(description = "Case-insensitive substring that uniquely identifies the row (matched against the row's JSON across all columns).") String query) {
        // The ref goes in as a single-entry map under "ref"; the row query is the second argument
        // and the third is passed as null.
        return withCatalog(cat -> toToolResult(cat.select(Map.of("ref", ref), query, null), cat));
    }

    @Tool(name = "select_by_index", description = "Select the option/row at a 0-based position (displayed order) in an indexable component — a Grid row or an option component (ComboBox/Select/ListBox/RadioButtonGroup/CheckboxGroup). Use describe_ui / grid_rows / list_options to confirm the order first. Fires the value-change as if the user picked it. Returns the updated describe_ui.")
    public ToolResult selectByIndex(
            @ToolParam(description = "A ref from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path.") String ref,
            @ToolParam(description = "0-based position in displayed order.") int index) {
        // The index is a primitive int, so the parameter cannot be omitted the way the optional
        // boxed paging parameters can.
        return withCatalog(cat -> toToolResult(
                cat.selectByIndex(Map.of("ref", ref), index), cat));
    }

    @Tool(name = "grid_rows", description = "Return rows of a Grid by tree-path ref. describe_ui only shows columns + rowCount - call this to see actual rows or to find a specific row by substring. Each row is the bean projected to JSON; correlate JSON keys with the returned 'columns' headers. Returns { columns, rows, totalCount, matchedCount?, offset, limit }. Prefer this over describe_ui for any question about grid contents.")
    public Map<String, Object> gridRows(
            @ToolParam(description = "A ref from describe_ui: \"#id\" when the component has an id, otherwise its keyed structural path, e.g. \"TaskListView > Grid(label:'Tasks')\".") String ref,
            @ToolParam(description = "Case-insensitive substring filter applied to each row's JSON. Omit for unfiltered.", required = false) String query,
            @ToolParam(description = "Zero-based paging offset. Default 0.", required = false) Integer offset,
            @ToolParam(description = "Page size. Default 20, max 100.", required = false) Integer limit) {
        // Same defaulting as list_options: null offset becomes 0 and null limit becomes
        // Lookup.DEFAULT_LIMIT.
        return withLiveDriver(driver -> Lookup.gridRows(driver.ui(), ref,
                query, offset == null ? 0 : offset, limit == null ? Lookup.DEFAULT_LIMIT : limit));
    }

    /**
     * Each call builds a new AutomationCatalog over driver.ui(), so no catalog state is carried
     * from one tool call to the next.
     */
    private <T> T withCatalog(Function<AutomationCatalog, T> action) {
        UI target = resolver.require();
        return Driver.runIn(target, driver -> action.apply(
                new AutomationCatalog(driver.ui())));
    }

    /**
     * Blank strings count as absent, and id takes precedence: id "save" with label "Save" yields
     * the map {id=save} and the label is ignored.
     */
    private static Object targetOf(String id, String label) {
        if (id != null && !id.isBlank()) {
            return Map.of("id", id);
        }
        if (label != null && !label.isBlank()) {
            return By.caption(label);
        }
        throw new IllegalArgumentException("Either id or label is required");
    }

    /**
     * On failure, the message is built in order of preference: the joined reasons, then
     * describe(), then the literal "blocked". For example, reasons ["disabled", "hidden"] give
     * "disabled; hidden".
     */
    private static ToolResult toToolResult(ActResult r, AutomationCatalog cat) {
        if (r.ok()) {
            return ToolResult.ok(render(cat.inspect(
                    null, DescribeOptions.summary())));
        }
        String why = r.reasons().isEmpty()
                ? (r.describe() == null ? "blocked" : r.describe())
                : String.join("; ", r.reasons());
        return ToolResult.error(why);
    }

    /**
     * Renders the whole subtree into one buffer; the result ends with a newline after the last
     * node.
     */
    private static String render(NodeView n) {
        StringBuilder sb = new StringBuilder();
        renderInto(n, 0, sb);
        return sb.toString();
    }

    /**
     * Writes nodes in depth-first pre-order with two spaces of indent per level. A child of the
     * root begins with two spaces, a grandchild with four. Recursion depth equals tree depth.
     */
    private static void renderInto(NodeView n, int depth, StringBuilder sb) {
        // The type is always written; id, label and text are appended only when non-null, and the
        // permitted actions only when not empty.
        sb.append("  ".repeat(depth)).append(n.type());
        if (n.id() != null) {
            sb.append(" id=\"").append(n.id()).append('"');
        }
        if (n.label() != null) {
            sb.append(" label=\"").append(n.label()).append('"');
        }
        if (n.text() != null) {
            sb.append(" text=\"").append(n.text()).append('"');
        }
        if (!n.can().isEmpty()) {
            sb.append(" can=").append(n.can());
        }
        // Only blocked nodes carry the reason list; usable nodes stay quiet.
        if (!n.usable()) {
            sb.append(" [not-usable ").append(n.reasons()).append(']');
        }
        // sel is written for every node and always last, so each line ends with the node's ref
        // followed by a newline.
        sb.append(" sel=").append(n.sel()).append('\n');
        n.children().forEach(c -> renderInto(c, depth + 1, sb));
    }

    /**
     * Unlike withCatalog, this gives the action the Driver itself, which the Lookup paging calls
     * need in order to reach driver.ui().
     */
    private <T> T withLiveDriver(Function<Driver, T> action) {
        UI target = resolver.require();
        return Driver.runIn(target, action);
    }

    /**
     * Only one leading slash is removed, after trimming, so "//a" becomes "/a". That value is then
     * checked against the route registry as is.
     */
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
     * Minimal success/error envelope; {@code status} is {@code "ok"} or
     * {@code "error"}. Tools that return data (describe_ui, list_options, ...)
     * return the data types directly.
     */
    public record ToolResult(String status, String description) {
        /**
         * Factory methods fix status to "ok" or "error", the only two values the tools produce;
         * description carries either the rendered tree or the failure text.
         */
        public static ToolResult ok(String description) {
            return new ToolResult("ok", description);
        }

        public static ToolResult error(String description) {
            return new ToolResult("error", description);
        }
    }
}
