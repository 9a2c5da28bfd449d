/*
 * Exposes the tool methods an LLM client calls to read and drive the live Vaadin UI. Each method
 * first normalizes its arguments, then does its work inside CatalogAccess.withCatalog, which
 * supplies a DrivenView holding a fresh catalog and the per-UI alias scope. Short sel tokens such
 * as #3 are turned back into real handles through that view. Catalog outcomes are mapped by
 * toResult into a status/description pair, and any snapshot is rendered through the view, which
 * assigns aliases as it goes. Only navigate asks for a fresh snapshot, which clears the alias
 * table so numbering restarts.
 */
package com.vaadin.draiv.ai.mcp;

import com.vaadin.flow.automation.CapabilityDescriptor;
import com.vaadin.flow.automation.ai.ActResult;
import com.vaadin.flow.automation.ai.AutomationCatalog;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.router.RouteConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * The MCP tools for driving the live Vaadin UI, backed by the automation
 * module's {@link AutomationCatalog}.
 *
 * <ul>
 * <li>{@link #inspect} — snapshot the current view; a {@code target} {@code sel}
 * handle scopes to one subtree and {@code depth}/{@code verbose} opt in to more
 * detail.</li>
 * <li>{@link #navigate} — move the UI to a registered route.</li>
 * <li>{@link #listCapabilities} — learn what operations a capability key
 * supports; {@code target} scopes to one component.</li>
 * <li>{@link #apply} — invoke one capability operation on a component
 * identified by its {@code sel} handle; args are sent as strings and coerced by
 * the catalog.</li>
 * <li>{@link #applyMany} — apply several operations in one call.</li>
 * </ul>
 */
@Service
public class CapabilityMcpTools {

    /**
     * The one entry point all tools go through, so every call works on a catalog built for
     * whichever UI is being driven at that moment.
     */
    private final CatalogAccess access;

    public CapabilityMcpTools(CatalogAccess access) {
        this.access = access;
    }

    /**
     * Renders with freshSnapshot false, so aliases handed out by earlier calls stay valid and the
     * same handle keeps its number across repeated inspects.
     */
    @Tool(name = "inspect", description = "Compact snapshot of the live Vaadin view as a component tree (one component per line): type, id, label, text, capability keys (can=[key,...] — each key's operations are learned once via list_capabilities), usability, and a stable 'sel=' handle. FOR YOUR FIRST LOOK, call inspect with NO arguments — it returns the full tree as a summary. Use 'depth' ONLY to trim a very large tree (depth<=0 means no limit). Use 'verbose' ONLY scoped to a Grid via 'target' to read that grid's currently-visible rows as a table. To act on a component, take a capability key from can=[...]; if you don't already know that key's operations, call list_capabilities to learn them (once per key — the vocabulary is stable across the app), then call apply with the component's sel handle.")
    public String inspect(
            @ToolParam(description = "The short sel token from an inspect line, e.g. #3 (copy it verbatim), to scope to one subtree. Omit for the whole view.", required = false) String target,
            @ToolParam(description = "Max tree depth to trim a very large tree. Omit (or <=0) for the full tree.", required = false) Integer depth,
            @ToolParam(description = "Only when scoped to a Grid 'target': also include that Grid's currently-visible rows as a table. Omit/false otherwise.", required = false) Boolean verbose) {
        String t = blankToNull(target);
        // Non-positive or missing depth becomes null, which means no limit: depth 0 or -5 becomes
        // null, while depth 3 stays 3.
        Integer effectiveDepth = (depth != null && depth > 0) ? depth : null;
        DescribeOptions opts = new DescribeOptions(effectiveDepth,
                Boolean.TRUE.equals(verbose));
        return access.withCatalog(view -> {
            // Alias resolution has to run inside withCatalog because the alias scope belongs to
            // the view. An unknown #N throws IllegalArgumentException, while a non-numeric target
            // comes back unchanged and is used as a raw handle.
            String resolved = (t == null) ? null : view.resolveAlias(t);
            var tree = view.catalog().inspect(resolved, opts);
            // A null tree is an error only when a target was given. With no target, a null tree
            // reaches render, which returns "(no matching component)".
            if (t != null && tree == null) {
                throw new IllegalArgumentException("No component matches target: " + target
                        + ". Call inspect with no target to see the full tree, then copy a component's sel= handle.");
            }
            return view.render(tree, false);
        });
    }

    @Tool(name = "navigate", description = "Navigate the live Vaadin UI to a route. Use an empty string for the root view. Returns the new view's inspect snapshot. Only call when the user explicitly asks to go somewhere.")
    public ToolResult navigate(
            @ToolParam(description = "Route path without leading slash. Empty string for root.") String location) {
        // Trims and drops one leading slash, so " /orders " becomes "orders" and null becomes "".
        String target = normalizePath(location);
        return access.withCatalog(view -> {
            RouteConfiguration routeConfig = RouteConfiguration.forApplicationScope();
            // The empty path means the root view and skips the registry check. An unknown path
            // returns an error listing each registered route template, quoted, de-duplicated and
            // sorted, without navigating.
            if (!target.isEmpty() && !routeConfig.isPathAvailable(target)) {
                String available = routeConfig.getAvailableRoutes().stream()
                        .map(r -> "\"" + r.getTemplate() + "\"")
                        .distinct()
                        .sorted()
                        .collect(Collectors.joining(", "));
                return ToolResult.error(
                        "Route '" + target + "' is not registered. Available routes: ["
                                + available + "]. Pass an empty string for the root view.");
            }
            ActResult result = view.catalog().navigate(target);
            // freshSnapshot true removes this UI's alias table, so the snapshot of the new view
            // numbers its components from #1 again and old tokens no longer resolve.
            return toResult(result, view, false, true, false);
        });
    }

    @Tool(name = "list_capabilities", description = "List the capabilities present on a component (or the whole view), with each capability's key, description, and callable operations (operation name + parameters). Use this to learn how to drive a capability key you saw in inspect's can=[...] tags. The vocabulary is stable across the app, so you only need to look up each key once.")
    public List<Map<String, Object>> listCapabilities(
            @ToolParam(description = "A 'sel' handle from inspect to scope to one component: the exact value shown after sel= (e.g. {\"id\":\"task-name\"}), passed verbatim as a string. Omit for all capabilities present in the current view.", required = false) String target) {
        String t = blankToNull(target);
        // A null target lists every capability in the current view. Each descriptor is flattened
        // by describe into plain maps the tool layer can serialize.
        return access.withCatalog(view -> view.catalog()
                .listCapabilities(t == null ? null : view.resolveAlias(t)).stream()
                .map(CapabilityMcpTools::describe)
                .collect(Collectors.toList()));
    }

    @Tool(name = "apply", description = "Invoke a capability operation on a component — the single generic way to drive the UI. Identify the component by its 'sel' handle from inspect; name the capability key (from can=[...]) and the operation (from list_capabilities); pass operation arguments as strings (coerced to the declared types, e.g. dates as ISO yyyy-MM-dd). Returns the updated inspect snapshot on success, or an error with machine-readable reasons (e.g. disabled, read-only) you can act on.")
    public ToolResult apply(
            @ToolParam(description = "The short sel token from an inspect line, e.g. #3 (copy it verbatim). Never build a CSS/DOM/XPath selector or a path of your own.") String target,
            @ToolParam(description = "Capability key, e.g. \"settable\", \"activatable\", \"sortable\".") String capability,
            @ToolParam(description = "Operation name from list_capabilities, e.g. \"set\", \"activate\", \"sortByColumnKey\".") String operation,
            @ToolParam(description = "Operation arguments in order, as strings. Omit for no-arg operations.", required = false) List<String> args,
            @ToolParam(description = "Echo a verbose post-action snapshot (includes a Grid's visible rows). Omit/false for a summary.", required = false) Boolean verbose) {
        // Arguments stay strings, and coercion to declared types is left to the catalog. A null
        // args becomes an empty list for no-arg operations.
        List<Object> coerced = args == null ? List.of() : new ArrayList<>(args);
        boolean detailed = Boolean.TRUE.equals(verbose);
        return access.withCatalog(view -> {
            String resolved;
            try {
                // An unknown alias is reported as an error result rather than thrown, falling back
                // to the exception's simple class name when it has no message.
                resolved = view.resolveAlias(target);
            } catch (RuntimeException e) {
                return ToolResult.error(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
            ActResult result = view.catalog().apply(resolved, capability, operation, coerced);
            // echoFocus true lets a successful no-value action echo an overlay it opened instead
            // of only the affected node.
            return toResult(result, view, detailed, false, true);
        });
    }

    @Tool(name = "apply_many", description = "Apply several capability operations in ONE call, in order, against the CURRENT view — use this to batch independent actions (e.g. set a field, then click a button) and cut round-trips. Each step: {target (the short sel token from an inspect line, e.g. #3 — copy it verbatim), capability, operation, args?}. Do NOT include a navigation or any action that changes the view mid-batch (re-inspect after navigating). Returns one result per step, in order; a failed step is reported and the batch continues.")
    public List<ToolResult> applyMany(
            @ToolParam(description = "Ordered steps to apply against the current view.") List<ApplyStep> steps) {
        if (steps == null || steps.isEmpty()) {
            // Returns before touching the UI, so an empty batch never builds a catalog.
            return List.of(ToolResult.error("apply_many requires at least one step."));
        }
        // The whole batch runs in one withCatalog call, so every step uses the catalog and alias
        // scope built before the first step.
        return access.withCatalog(view -> {
            List<ToolResult> out = new ArrayList<>();
            for (ApplyStep step : steps) {
                try {
                    List<Object> coerced = step.args() == null ? List.of() : new ArrayList<>(step.args());
                    String resolved = view.resolveAlias(step.target());
                    ActResult r = view.catalog().apply(resolved, step.capability(), step.operation(), coerced);
                    // echoFocus is false here, so a no-value step without verbose echoes only its
                    // affected node and never probes for an overlay.
                    out.add(toResult(r, view, Boolean.TRUE.equals(step.verbose()), false, false));
                } catch (RuntimeException e) {
                    out.add(ToolResult.error(
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                }
            }
            return out;
        });
    }

    /** One step of a batched {@link #applyMany} call (mirrors {@link #apply}). */
    public record ApplyStep(String target, String capability, String operation, List<String> args, Boolean verbose) {}

    /**
     * Map a catalog {@link ActResult} to the tool's result envelope: a returned
     * value is the tool result; a no-value success returns an inspect snapshot
     * (the whole view in detail when {@code verbose}, else the post-action focus
     * when {@code echoFocus} and one exists, else the affected node); a failure is
     * {@code error} with the machine-readable reasons.
     *
     * <p>
     * Only {@code apply} passes {@code echoFocus = true}; {@code apply_many} passes
     * {@code false}.
     */
    private ToolResult toResult(ActResult r, CatalogAccess.DrivenView view, boolean verbose,
            boolean freshSnapshot, boolean echoFocus) {
        // Success cases are checked in order: a returned value wins, then verbose, then the
        // post-action focus when echoFocus is set, and last the affected node.
        if (r.ok()) {
            if (r.value() != null) {
                // For example, a value of List.of("a", "b") becomes the text "a\nb".
                return ToolResult.ok(renderValue(r.value()));
            }
            if (verbose) {
                // The detailed snapshot covers the whole catalog captured when the call began,
                // rooted at the overlay or UI that was active then.
                return ToolResult.ok(view.render(view.catalog()
                        .inspect(null, DescribeOptions.detailed()), freshSnapshot));
            }
            if (echoFocus) {
                // Prefer the post-action focus (an open overlay) over the affected node.
                AutomationCatalog focus = view.focusAfter();
                // focusAfter is null when no overlay is open and the view was not rooted at one,
                // which falls through to the affected node.
                if (focus != null) {
                    return ToolResult.ok(view.render(focus.inspect(null, new DescribeOptions(null, false)),
                            freshSnapshot));
                }
            }
            return ToolResult.ok(view.render(r.affected(), freshSnapshot));
        }
        // Reasons ["disabled", "read-only"] give "disabled; read-only". With no reasons, the
        // result's own description is used, else "blocked".
        String why = r.reasons().isEmpty() ? (r.describe() == null ? "blocked" : r.describe())
                : String.join("; ", r.reasons());
        return ToolResult.error(why);
    }

    /** Render a returned value as plain text; collections one element per line. */
    private static String renderValue(Object value) {
        if (value instanceof String s) {
            return s;
        }
        if (value instanceof Collection<?> c) {
            // Elements go through String.valueOf, so a null element prints as "null".
            return c.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        }
        return String.valueOf(value);
    }

    /**
     * Treat a {@code null} or blank string as an omitted parameter.
     */
    private static String blankToNull(String s) {
        // Whitespace-only strings count as blank.
        return (s == null || s.isBlank()) ? null : s;
    }

    private static String normalizePath(String location) {
        if (location == null)
            return "";
        // Trimming happens before the slash check, and only one slash is removed, so "//a" becomes
        // "/a" and a trailing slash is kept.
        String stripped = location.trim();
        if (stripped.startsWith("/"))
            stripped = stripped.substring(1);
        return stripped;
    }

    /**
     * Map.of rejects null values, so every key, name and description taken from the descriptor
     * must be non-null here. The resulting maps are immutable.
     */
    private static Map<String, Object> describe(CapabilityDescriptor d) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (CapabilityDescriptor.Operation op : d.operations()) {
            List<Map<String, Object>> params = new ArrayList<>();
            for (CapabilityDescriptor.Param p : op.params()) {
                params.add(Map.of(
                        "name", p.name(),
                        "type", p.type().getSimpleName(),
                        "description", p.description()));
            }
            ops.add(Map.of(
                    "name", op.name(),
                    "description", op.description(),
                    "params", params));
        }
        return Map.of("key", d.key(), "description", d.description(), "operations", ops);
    }

    /**
     * status is "ok" or "error". description holds the rendered snapshot, the returned value, or
     * the joined failure reasons.
     */
    public record ToolResult(String status, String description) {
        public static ToolResult ok(String description) {
            return new ToolResult("ok", description);
        }

        public static ToolResult error(String description) {
            return new ToolResult("error", description);
        }
    }
}
