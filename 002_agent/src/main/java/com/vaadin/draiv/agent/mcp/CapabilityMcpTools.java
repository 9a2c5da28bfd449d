/*
 * Exposes the live Vaadin view to an agent as tools, and also builds a capability briefing and
 * current-screen text. Every entry point runs its work inside access.withCatalog, whose driven
 * view supplies the catalog, alias resolution, rendering, the open overlay and menu, and a held
 * "shown in full" screen text. Actions are answered with what they changed rather than with the
 * whole tree: a read's value, an opened menu or overlay, or a diff that ScreenChange builds from
 * the screen text captured before and after. Replies carrying a landed view, an overlay change, a
 * whole-screen change or a stopped batch store that text with shownInFull. A later plain inspect
 * of an identical screen then answers UNCHANGED and clears the held text. Failures such as unknown
 * routes, unresolvable targets or failed steps come back as error ToolResults with hints.
 */
package com.vaadin.draiv.agent.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.automation.CapabilityDescriptor;
import com.vaadin.flow.automation.ai.ActResult;
import com.vaadin.flow.automation.ai.CapabilityBriefing;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.router.RouteConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

@Service
public class CapabilityMcpTools {

    /**
     * Source of the driven view: every tool and every helper that reads the UI gets its view from
     * a withCatalog callback.
     */
    private final CatalogAccess access;

    /**
     * The same word that opens the text built by briefing().
     */
    public static final String BRIEFING_HEADING = "CAPABILITIES";

    public CapabilityMcpTools(CatalogAccess access) {
        this.access = access;
    }

    /**
     * The capability briefing for the current view: each key with its
     * operations and their parameters. Keys outside the core vocabulary
     * are passed on as the detailed ones; if the view cannot be read,
     * the core vocabulary alone is briefed.
     */
    public String briefing() {
        List<CapabilityDescriptor> vocabulary;
        try {
            // Clearing the held screen means the first plain inspect after a briefing prints the
            // tree instead of UNCHANGED.
            vocabulary = access.withCatalog(view -> {
                view.shownInFull(null);
                return view.catalog().vocabulary();
            });
        } catch (RuntimeException e) {
            // Any runtime failure, including one from withCatalog itself, falls back to the core
            // list, and detailed then ends up empty because every key is core.
            vocabulary = CapabilityDescriptor.core();
        }
        // For example, with core keys settable and activatable and a view vocabulary that also has
        // sortable, detailed becomes {sortable}.
        var core = new HashSet<String>();
        for (var d : CapabilityDescriptor.core()) {
            core.add(d.key());
        }
        var detailed = new HashSet<String>();
        for (var d : vocabulary) {
            if (!core.contains(d.key())) {
                detailed.add(d.key());
            }
        }
        return "CAPABILITIES (the keys in inspect's can=[...] tags, each "
                + "with its operations and their parameters, in order; you "
                + "know these, so call list_capabilities only for a key "
                + "that is not here)\n"
                + CapabilityBriefing.render(vocabulary, detailed);
    }

    /** The reply when nothing changed since the last full screen. */
    static final String UNCHANGED = "The screen has not changed since the last result that showed it in full "
            + "(the last action's result, under \"The screen now\" or \"Opened:\", or a navigation's). That text is "
            + "current and its sel handles are valid: act on it, no inspect is needed. If you no longer have that "
            + "text, call inspect again now.";

    @Tool(name = "inspect", description = """
            Compact snapshot of the live Vaadin view as a component tree (one component per line): type, id, label, text, \
            capability keys (can=[key,...]; the operations behind each key are listed under CAPABILITIES in your \
            instructions, or come from list_capabilities for a key not listed there), usability, and a stable 'sel=' handle. \
            FOR YOUR FIRST LOOK, call inspect with NO arguments — it returns the full tree as a summary. Use 'depth' ONLY to \
            trim a very large tree (depth<=0 means no limit). Use 'verbose' ONLY scoped to a Grid via 'target' to read that \
            grid's currently-visible rows as a table. To act on a component, take a capability key from can=[...] and one \
            of its operations (from CAPABILITIES in your instructions, or list_capabilities for a key not listed there), \
            then call apply with the component's sel handle.""")
    public String inspect(
            @ToolParam(description = "The short sel token from an inspect line, e.g. #3 (copy it verbatim), "
                    + "to scope to one subtree. Omit for the whole view.", required = false) String target,
            @ToolParam(description = "Max tree depth to trim a very large tree. Omit (or <=0) for the full tree.", required = false) Integer depth,
            @ToolParam(description = "Only when scoped to a Grid 'target': also include that Grid's "
                    + "currently-visible rows as a table. Omit/false otherwise.", required = false) Boolean verbose) {
        // A blank target counts as none. A null, zero or negative depth becomes null, meaning no
        // limit, so depth 0 and depth -2 both give the full tree.
        String t = blankToNull(target);
        Integer effectiveDepth = depth == null || depth <= 0 ? null : depth;
        // A null verbose counts as false.
        var opts = new DescribeOptions(effectiveDepth, Boolean.TRUE.equals(verbose));
        return access.withCatalog(view -> {
            // A target that no longer matches anything is an error.
            var resolved = t == null ? null : view.resolveAlias(t);
            // A null tree for a given target is taken as no match and raised as an error, not
            // caught here.
            var tree = view.catalog().inspect(resolved, opts);
            if (t != null && tree == null) {
                throw new IllegalArgumentException(
                        "No component matches target: " + target + ". Call inspect with no target to see the full tree, then copy a component's sel= handle.");
            }
            var screen = view.render(tree, false);
            // An unchanged full screen is answered with a sentence instead
            // of the tree; the held screen is cleared either way, so the
            // next full inspect prints the tree.
            if (t == null && effectiveDepth == null && !opts.verbose()) {
                // When nothing is held, equals(null) is false, so the tree is printed.
                boolean held = screen.equals(view.lastShownInFull());
                view.shownInFull(null);
                return held ? UNCHANGED : screen;
            }
            return screen;
        });
    }

    /** The current screen as aliased inspect text, remembered as the
     * view the agent now holds in full. */
    public String screenNow() {
        return access.withCatalog(view -> {
            // Unlike inspect, this stores the text, so a following plain inspect of an unchanged
            // screen answers UNCHANGED.
            var screen = screenText(view);
            view.shownInFull(screen);
            return screen;
        });
    }

    @Tool(name = "navigate", description = """
            Navigate the live Vaadin UI to a route: open the view where the work is done. Use an empty string for the root \
            view. Returns the new view's inspect snapshot. A route that does not exist is answered with the list of routes.""")
    public ToolResult navigate(
            @ToolParam(description = "Route path without leading slash. Empty string for root.") String location) {
        // A null location becomes the root. Surrounding whitespace and one leading slash are
        // dropped, so " /tasks " becomes "tasks".
        var target = normalizePath(location);
        return access.withCatalog(view -> {
            // A scoped view refuses navigation before any route is checked.
            if (view.isScoped()) {
                return ToolResult.error("Navigation is not allowed: the application limits you to "
                        + "part of the current view. Work with what inspect shows.");
            }
            // A path that is not a route is answered with the registered
            // routes instead of navigating.
            var routeConfig = RouteConfiguration.forApplicationScope();
            // The empty root path skips the availability check and is navigated to directly.
            if (!target.isEmpty() && !routeConfig.isPathAvailable(target)) {
                // Route templates are quoted, de-duplicated and sorted, giving a list such as
                // ["about", "tasks"].
                var available = routeConfig.getAvailableRoutes().stream()
                        .map(r -> "\"" + r.getTemplate() + "\"")
                        .distinct()
                        .sorted()
                        .collect(Collectors.joining(", "));
                return ToolResult.error("Route '" + target + "' is not registered. Available routes: ["
                        + available + "]. Pass an empty string for the root view.");
            }
            // No before-state is passed, so a successful navigation answers with the landed view
            // and stores it as held. freshSnapshot is true here and false in apply and apply_many.
            return toResult(view.catalog().navigate(target), view, false, true, null);
        });
    }

    @Tool(name = "list_capabilities", description = """
            List the capabilities present on a component (or, without a target, every capability present anywhere in the \
            current view, each once), with each capability's key, description, and callable operations (operation name + \
            parameters). Use this only for a capability key from inspect's can=[...] tags that is not listed under \
            CAPABILITIES in your instructions: the vocabulary is stable across the app, and that list already has the core \
            keys and the ones found on the view when the run started.""")
    public List<Map<String, Object>> listCapabilities(@ToolParam(
            description = "A 'sel' handle from inspect to scope to one component: the exact value "
                    + "shown after sel= (e.g. {\"id\":\"task-name\"}), passed verbatim as a string. "
                    + "Omit for all capabilities present in the current view.", required = false) String target) {
        String t = blankToNull(target);
        // Each descriptor is flattened by describe into nested maps, one map per capability.
        return access.withCatalog(
                view -> view.catalog()
                        .listCapabilities(t == null ? null : view.resolveAlias(t))
                        .stream()
                        .map(CapabilityMcpTools::describe)
                        .collect(Collectors.toList()));
    }

    @Tool(name = "apply", description = """
            Invoke a capability operation on a component — the single generic way to drive the UI. Identify the component \
            by its 'sel' handle from inspect; name the capability key (from can=[...]) and the operation (from \
            list_capabilities); pass operation arguments as strings (coerced to the declared types, e.g. dates as ISO \
            yyyy-MM-dd). Returns what the action changed on the screen: the overlay it opened or closed, the lines that \
            changed (prefixed - and +), or the whole screen when it was replaced; so you need no inspect to see the \
            effect. On failure, an error with machine-readable reasons (e.g. disabled, read-only) you can act on.""")
    public ToolResult apply(
            @ToolParam(description = "The component: the short sel token from an inspect line, e.g. "
                    + "#3 (copy it verbatim), or, for a component you know is on the screen without "
                    + "having inspected it, a selector as JSON: {\"label\":\"Due date\"}, "
                    + "{\"text\":\"Save\"}, {\"id\":\"person\"}, {\"placeholder\":\"min\"}, "
                    + "{\"type\":\"NumberField\"}, optionally with \"index\" (0-based, which match "
                    + "in screen order; -1 is the last, e.g. the field of a row a step just added) "
                    + "and \"within\" (a sel token or a selector of the container). "
                    + "Never a CSS/DOM/XPath path.") String target,
            @ToolParam(description = "Capability key, e.g. \"settable\", \"activatable\", \"sortable\".") String capability,
            @ToolParam(description = "Operation name from list_capabilities, e.g. \"set\", \"activate\", \"sortByColumnKey\".") String operation,
            @ToolParam(description = "Operation arguments in order: a string, number, boolean, "
                    + "array or object each. An array or object reaches a text parameter as its "
                    + "JSON. Omit for no-arg operations.", required = false) List<Object> args,
            @ToolParam(description = "Echo a verbose post-action snapshot (includes a Grid's visible rows). Omit/false for a summary.", required = false) Boolean verbose) {
        // Arguments are coerced before the view is taken, since they do not depend on it.
        var coerced = arguments(args);
        boolean detailed = Boolean.TRUE.equals(verbose);
        return access.withCatalog(view -> {
            // A target that cannot be resolved is answered as an error.
            String resolved;
            try {
                // Unlike inspect, a resolution failure here is caught and returned as an error
                // result instead of propagating.
                resolved = view.resolveAlias(target);
            } catch (RuntimeException e) {
                // An exception without a message is reported by its simple class name.
                return ToolResult.error(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
            // The overlay and screen text are captured before acting, so toResult can report only
            // what the action changed.
            var before = before(view);
            return missExplained(
                    target, toResult(view.catalog().apply(resolved, capability, operation, coerced), view, detailed, false, before));
        });
    }

    private static ToolResult staleHandleExplained(String target, ToolResult result) {
        // Runs on the result of selectorMissExplained, which has already turned a selector's "no
        // match" into its own message, so only a non-selector target with exactly "no match" (a
        // stale sel token such as #3) is rewritten here. Any other result passes through.
        if ("error".equals(result.status()) && "no match".equals(result.description())) {
            return ToolResult.error("No component matches " + target + " any more: the screen has "
                    + "changed since that inspect (a navigation, a dialog, a layout change). "
                    + "Call inspect again and use its handles.");
        }
        return result;
    }

    @Tool(name = "apply_many", description = """
            Apply several capability operations in ONE call, in order: use this to run a whole routine (open a dialog, fill \
            its fields, add rows, save) and cut round-trips. Each step: {target, capability, operation, args?}. A target \
            is the short sel token from an inspect line (e.g. #3, copied verbatim) for a component you have seen, or a \
            selector for one that only appears because of an earlier step in the same batch (a dialog's fields, a row \
            just added): {"label":"Description"}, {"text":"Save"}, {"id":"person"}, {"placeholder":"min"}, \
            {"type":"NumberField"}, optionally with "index" (0-based, which match in screen order; -1 is the last, \
            e.g. the field of a row a step just added) and "within" (a sel token or a selector of the container). A \
            step that succeeds returns ok (a read returns its value); the last step returns what the whole batch \
            changed on the screen. The batch STOPS at the first failed step: the later steps do not run, and the last \
            element shows the screen at that point, so you can continue from there without an inspect.""")
    public List<ToolResult> applyMany(
            @ToolParam(description = "Ordered steps to apply against the current view.") List<ApplyStep> steps) {
        // A null or empty batch yields a one-element error list and never touches the view.
        if (steps == null || steps.isEmpty()) {
            return List.of(ToolResult.error("apply_many requires at least one step."));
        }
        return access.withCatalog(view -> {
            var out = new ArrayList<ToolResult>();
            // Captured once before the first step. Only the last step diffs against it, so the
            // last reply shows what the whole batch changed.
            var batchStart = before(view);
            for (int i = 0; i < steps.size(); i++) {
                var step = steps.get(i);
                boolean last = i == steps.size() - 1;
                ToolResult result;
                try {
                    // Coercion, selector serialization and resolution run inside the try, so any
                    // of them failing becomes this step's error and stops the batch.
                    var coerced = arguments(step.args());
                    // A selector object arrives as a Map and is turned into JSON text before alias
                    // resolution.
                    String target = targetOf(step.target());
                    String resolved = view.resolveAlias(target);
                    var acted = view.catalog()
                            .apply(resolved, step.capability(), step.operation(), coerced);
                    // A mid-batch success without a value answers "ok"
                    // instead of the screen; the overlay is still probed.
                    boolean verbose = Boolean.TRUE.equals(step.verbose());
                    if (acted.ok() && acted.value() == null && !last && !verbose) {
                        view.overlayNow();
                        result = ToolResult.ok("ok");
                    } else {
                        // Reached by a failed step, a read with a value, a verbose step or the
                        // last step. Mid-batch steps pass no before-state.
                        result = missExplained(target,
                                toResult(acted, view, verbose, false, last ? batchStart : null));
                    }
                } catch (RuntimeException e) {
                    // As in apply, a message-less exception is reported by its class name.
                    result = ToolResult.error(
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                }
                out.add(result);
                // A failed step stops the batch; the last element then
                // carries the screen the agent resumes from.
                if ("error".equals(result.status()) && out.size() < steps.size()) {
                    String now = screenText(view);
                    // The stopped entry shows the whole screen, so it becomes the held text.
                    view.shownInFull(now);
                    out.add(new ToolResult("stopped", "Batch stopped at step " + out.size() + " of "
                            + steps.size() + "; the later steps did not run. The screen now:\n" + now));
                    break;
                }
            }
            return out;
        });
    }

    /**
     * Serializes map and list arguments to JSON text for arguments().
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Operation arguments as strings: null becomes empty, numbers and
     * booleans their text, and any other value (a map or list from the
     * request's JSON) its JSON. */
    static List<Object> arguments(List<?> args) {
        // Null arguments mean a no-arg call: an empty list.
        if (args == null) {
            return List.of();
        }
        var out = new ArrayList<Object>();
        for (Object arg : args) {
            if (arg == null) {
                // A null argument becomes the empty string, keeping its position in the list.
                out.add("");
            } else if (arg instanceof String || arg instanceof Number || arg instanceof Boolean) {
                // Strings are kept as they are; numbers and booleans become their text, e.g. 42
                // becomes "42" and true becomes "true".
                out.add(arg instanceof String ? arg : String.valueOf(arg));
            } else {
                try {
                    // Any other value, such as a list ["a","b"] from the request, becomes its JSON
                    // text ["a","b"].
                    out.add(JSON.writeValueAsString(arg));
                } catch (JsonProcessingException e) {
                    // If serialization fails, the value's toString is used instead.
                    out.add(String.valueOf(arg));
                }
            }
        }
        return out;
    }

    /** What was on the screen before an action: the open overlay and
     * the screen text. */
    private record Before(Object overlay, String screen) {}

    private static Before before(CatalogAccess.DrivenView view) {
        // The overlay is read before the screen is rendered.
        return new Before(view.overlayNow(), screenText(view));
    }

    private static String screenText(CatalogAccess.DrivenView view) {
        // The whole screen, untrimmed and not verbose, is taken from view.screenNow() rather than
        // from view.catalog(), which inspect uses.
        return view.render(
                view.screenNow().inspect(null, new DescribeOptions(null, false)), false);
    }

    /** A target given as a selector object arrives as a Map; it is
     * passed on as its JSON text. */
    private static String targetOf(Object target) {
        // Null and strings pass through unchanged, e.g. a Map {label=Due date} becomes
        // {"label":"Due date"}.
        if (target == null || target instanceof String) {
            return (String) target;
        }
        try {
            // Falls back to toString if the selector cannot be serialized.
            return JSON_TARGET.writeValueAsString(target);
        } catch (JsonProcessingException e) {
            return String.valueOf(target);
        }
    }

    /**
     * Declared below its first use in the source, but as a static field it is initialized at class
     * load, before any method runs.
     */
    private static final ObjectMapper JSON_TARGET = new ObjectMapper();

    /** A "no match" for a selector-shaped target is answered with a hint
     * to check it against the screen or use a sel handle. */
    private static ToolResult selectorMissExplained(String target, ToolResult result) {
        // Applies only to an error whose target starts with "{" after trimming and whose
        // description starts with "no match". A sel token such as #3 therefore never gets this
        // hint.
        if ("error".equals(result.status())
                && target != null
                && target.trim().startsWith("{")
                && result.description() != null
                && result.description().startsWith("no match")) {
            return ToolResult.error("No component on the screen matches the selector "
                    + target + ". Check the label/text/type against the screen, or use a sel handle.");
        }
        return result;
    }

    private static ToolResult missExplained(String target, ToolResult result) {
        // The selector check runs first, then the stale-handle check on whatever it returned;
        // swapping them would give a selector miss the stale-handle text.
        return staleHandleExplained(target, selectorMissExplained(target, result));
    }

    private ToolResult toResult(
            ActResult r,
            CatalogAccess.DrivenView view,
            boolean verbose,
            boolean freshSnapshot,
            Before before) {
        // The success cases are tried in a fixed order: a read's value, then a verbose snapshot,
        // then the change against a before-state, and otherwise the landed view.
        if (r.ok()) {
            if (r.value() != null) {
                // A read answers with the value itself, not the screen.
                return ToolResult.ok(renderValue(r.value()));
            }
            if (verbose) {
                // A verbose reply is the detailed tree of the whole view and is not stored as
                // held.
                return ToolResult.ok(view.render(view.catalog().inspect(null, DescribeOptions.detailed()), freshSnapshot));
            }
            if (before != null) {
                // The reply is the change: an opened menu, an overlay
                // opened or closed, or the lines that differ from the
                // screen before the action.
                var menu = view.openedMenu();
                // An opened menu wins over any overlay or diff comparison and is not stored as
                // held.
                if (menu != null) {
                    return ToolResult.ok("Opened:\n" + view.render(menu.inspect(null, new DescribeOptions(null, false)), freshSnapshot));
                }
                var overlay = view.overlayNow();
                var screen = view.screenNow();
                String after = view.render(screen.inspect(null, new DescribeOptions(null, false)), freshSnapshot);
                // Overlays are compared by reference. A different object, whether newly opened,
                // replaced or gone, returns the whole screen and marks it held.
                if (overlay != before.overlay()) {
                    view.shownInFull(after);
                    return ToolResult.ok(
                            (overlay != null ? "Opened:\n" : "The overlay closed. The screen now:\n") + after);
                }
                // The affected component is looked up again on the new screen at depth 1. If it is
                // not found there, the component from the result is rendered as it was.
                var affected = r.affected() == null
                        ? null
                        : screen.inspect(r.affected().sel(), new DescribeOptions(1, false));
                String acted = view.render(affected != null ? affected : r.affected(), freshSnapshot);
                // ScreenChange gets the before text, the after text and the acted component's
                // text. The after text becomes held only when the change it describes is the whole
                // screen.
                String change = ScreenChange.describe(before.screen(), after, acted);
                if (ScreenChange.showsWholeScreen(change)) {
                    view.shownInFull(after);
                }
                return ToolResult.ok(change);
            }
            // Without a before-state the reply is the landed view, which
            // the agent now holds in full.
            String landed = view.render(r.affected(), freshSnapshot);
            view.shownInFull(landed);
            return ToolResult.ok(landed);
        }
        // A refusal lists its reasons, or else its description, or "blocked".
        String why = r.reasons().isEmpty() ? r.describe() == null ? "blocked" : r.describe() : String.join("; ", r.reasons());
        return ToolResult.error(why);
    }

    /** A read's value as text: a collection one item per line, any other
     * value its string. */
    private static String renderValue(Object value) {
        if (value instanceof String s) {
            return s;
        }
        if (value instanceof Collection<?> c) {
            // A collection is rendered one item per line, e.g. a list of "a" and "b" gives "a\nb".
            return c.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        }
        return String.valueOf(value);
    }

    private static Map<String, Object> describe(CapabilityDescriptor d) {
        // Map.of takes no null values, so every key, name and description must be set. A parameter
        // type is given by its simple class name, e.g. LocalDate.
        var ops = new ArrayList<Map<String, Object>>();
        for (var op : d.operations()) {
            var params = new ArrayList<Map<String, Object>>();
            for (var p : op.params()) {
                params.add(Map.of(
                        "name", p.name(),
                        "type", p.type().getSimpleName(),
                        "description", p.description()));
            }
            ops.add(Map.of("name", op.name(), "description", op.description(), "params", params));
        }
        return Map.of("key", d.key(), "description", d.description(), "operations", ops);
    }

    private static String blankToNull(String s) {
        // Both "" and "   " become null, so a blank target means the whole view.
        return (s == null || s.isBlank()) ? null : s;
    }

    private static String normalizePath(String location) {
        if (location == null) {
            return "";
        }
        var stripped = location.trim();
        if (stripped.startsWith("/")) {
            stripped = stripped.substring(1);
        }
        return stripped;
    }

    /** A tool result: ok or error, with a short description. */
    public record ToolResult(String status, String description) {
        /**
         * Besides ok and error, applyMany builds a third status, "stopped", through the
         * constructor.
         */
        public static ToolResult ok(String description) {
            return new ToolResult("ok", description);
        }

        public static ToolResult error(String description) {
            return new ToolResult("error", description);
        }
    }

    /** One step of an apply_many batch. */
    public record ApplyStep(
            Object target,
            String capability,
            String operation,
            @ToolParam(required = false, description = "Operation arguments in order. Omit for no-arg operations.") List<Object> args,
            @ToolParam(required = false, description = "Echo a verbose snapshot. Omit/false for a summary.") Boolean verbose) {}
}
