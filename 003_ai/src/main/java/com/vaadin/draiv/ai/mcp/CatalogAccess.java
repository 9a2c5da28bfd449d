package com.vaadin.draiv.ai.mcp;

import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.draiv.session.UiKey;
import com.vaadin.flow.automation.ai.AutomationCatalog;
import com.vaadin.flow.automation.ai.NodeView;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MCP-adapter entry point for reading and driving the UI over the automation
 * module's {@link AutomationCatalog}. Resolves the UI to drive through the
 * {@link DrivenUiResolver}.
 *
 * <p>
 * The {@code sel} handles produced by the automation module are rendered as
 * short per-UI aliases ({@code sel=#N}) kept in the {@link AliasRegistry}, and
 * aliases passed back by the agent are resolved to the original handles.
 *
 * <p>
 * When a modal component or an open non-modeless {@link Dialog} is present, the
 * catalog is rooted at it instead of the UI.
 */
@Component
public class CatalogAccess {

    private static final Logger log = LoggerFactory.getLogger(CatalogAccess.class);

    private final DrivenUiResolver resolver;
    private final AliasRegistry aliasRegistry;

    private static final String ALIAS_CLEANUP_MARKER = "draiv.ai.aliasCleanupRegistered";

    public CatalogAccess(DrivenUiResolver resolver, AliasRegistry aliasRegistry) {
        this.resolver = resolver;
        this.aliasRegistry = aliasRegistry;
    }

    /**
     * Run {@code action} with a fresh catalog over the current UI.
     */
    public <T> T withCatalog(Function<DrivenView, T> action) {
        // The scope key comes from the resolved UI, so each UI has its own alias table.
        UI target = resolver.require();
        String scope = UiKey.of(target);
        // Catalog building, rendering and alias resolution all happen inside this one runIn
        // callback.
        return Driver.runIn(target, driver -> {
            UI ui = driver.ui();
            // Called on every request. The marker on the UI limits registration to once.
            forgetAliasesOnDetach(ui, scope);
            // Flush before building the catalog, so the tree reflects changes queued for the
            // client response.
            flushPendingUiChanges(ui);
            com.vaadin.flow.component.Component overlay = focusCapturingOverlay(ui);
            // When an overlay is the root, components behind it do not appear in the tree and
            // cannot be targeted.
            AutomationCatalog catalog = overlay != null
                    ? new AutomationCatalog(overlay)
                    : new AutomationCatalog(ui);
            return action.apply(new DrivenView(this, scope, catalog, ui, overlay != null));
        });
    }

    /**
     * Register, once per UI (marked with {@link #ALIAS_CLEANUP_MARKER}), a detach
     * listener that clears this UI's aliases from {@link AliasRegistry}.
     */
    private void forgetAliasesOnDetach(UI ui, String scope) {
        // The marker lives on the UI itself, so it persists across calls and goes away with the
        // UI.
        if (ComponentUtil.getData(ui, ALIAS_CLEANUP_MARKER) != null) {
            return;
        }
        ComponentUtil.setData(ui, ALIAS_CLEANUP_MARKER, Boolean.TRUE);
        ui.addDetachListener(event -> aliasRegistry
                .reset(scope));
    }

    /**
     * Run pending before-client-response executions so the snapshot sees their
     * effects; failures are logged and ignored.
     */
    private static void flushPendingUiChanges(UI ui) {
        try {
            // A failure is logged only at debug level; the snapshot then shows whatever state
            // exists.
            ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        } catch (RuntimeException e) {
            log.debug("Could not flush pending before-client-response executions", e);
        }
    }

    /**
     * The active modal component, else the last open {@link Dialog} whose
     * modality is not {@link ModalityMode#MODELESS}, else null (root snapshot).
     */
    private static com.vaadin.flow.component.Component focusCapturingOverlay(UI ui) {
        // An active modal component takes precedence over any open dialog.
        if (ui.getInternals().hasModalComponent()) {
            com.vaadin.flow.component.Component modal = ui.getInternals().getActiveModalComponent();
            if (modal != null) {
                return modal;
            }
        }
        // Only direct children of the UI are checked. The reduce keeps the last match in child
        // order.
        return ui.getChildren()
                .filter(Dialog.class::isInstance)
                .map(Dialog.class::cast)
                .filter(d -> d.isOpened() && d.getModality() != ModalityMode.MODELESS)
                .reduce((first, second) -> second)
                .orElse(null);
    }

    /**
     * Render a {@link NodeView} tree with each capability-bearing node's
     * {@code sel=} substituted by a small per-UI alias ({@code sel=#1},
     * {@code sel=#2}, …). {@code freshSnapshot} first resets this scope's
     * {@link AliasRegistry} table.
     *
     * <p>
     * Types that share a simple name are disambiguated: dot-free tokens keep the
     * plain name when any exist, the others get numbered names, listed in a
     * legend line appended after the tree.
     */
    public String renderAliased(NodeView node, boolean freshSnapshot, String scopeKey) {
        // A null node returns a placeholder without resetting the alias table.
        if (node == null) {
            return "(no matching component)";
        }
        // The reset happens before rendering, so this snapshot's numbering restarts at 1.
        if (freshSnapshot) {
            aliasRegistry.reset(scopeKey);
        }
        TypeDisplay types = computeTypeDisplay(node);
        StringBuilder sb = new StringBuilder();
        renderAliasedInto(node, 0, sb, scopeKey, types.tokenToDisplay());
        if (!types.legend().isEmpty()) {
            sb.append(types.legend()).append('\n');
        }
        return sb.toString();
    }

    private void renderAliasedInto(NodeView n, int depth, StringBuilder sb, String scopeKey,
            Map<String, String> typeDisplay) {
        // A type missing from the display map falls back to its raw token.
        sb.append("  ".repeat(depth)).append(typeDisplay.getOrDefault(n.type(), n.type()));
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
        if (!n.usable()) {
            sb.append(" [not-usable ").append(n.reasons()).append(']');
        }
        n.detail().forEach(d -> sb.append(' ').append(d));
        // Only capability-bearing nodes mint aliases, so numbers go to actionable nodes only. sel
        // comes last, after the details.
        if (!n.can().isEmpty()) {
            sb.append(" sel=#").append(aliasRegistry.alias(scopeKey, n.sel()));
        }
        sb.append('\n');
        n.children().forEach(c -> renderAliasedInto(c, depth + 1, sb, scopeKey, typeDisplay));
    }

    /**
     * Resolve an alias token ({@code #N}, {@code N}, {@code sel=#N}, optionally
     * quoted) to its handle; any other target is returned unchanged.
     *
     * @throws IllegalArgumentException
     *             if the alias is unknown in this scope
     */
    public String resolveAlias(String scopeKey, String target) {
        if (target == null) {
            return null;
        }
        String trimmed = target.trim();
        // Unwrap surrounding quotes before stripping a "sel=" prefix, so a quoted
        // whole token is recognized too.
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        if (trimmed.startsWith("sel=")) {
            trimmed = trimmed.substring("sel=".length()).trim();
        }
        // For example, "\"sel=#3\"" reduces to "3" and resolves alias 3.
        String digits = trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
        if (digits.matches("\\d+")) {
            // A digit string beyond int range makes parseInt throw NumberFormatException instead
            // of reporting an unknown alias.
            String handle = aliasRegistry.resolve(scopeKey, Integer.parseInt(digits));
            if (handle == null) {
                throw new IllegalArgumentException("Unknown alias " + trimmed
                        + ". Call inspect to refresh the view, then use a sel=#N token from it.");
            }
            return handle;
        }
        // A non-alias target is returned as given, untrimmed, so raw handles pass through
        // unchanged.
        return target;
    }

    /**
     * Display names for all node types in the tree, disambiguating types that
     * share a simple name.
     */
    static TypeDisplay computeTypeDisplay(NodeView root) {
        // Insertion order follows the tree walk, so suffix numbers and legend order are the same
        // for the same tree.
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        collectTokens(root, tokens);

        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String token : tokens) {
            groups.computeIfAbsent(simpleName(token), k -> new ArrayList<>()).add(token);
        }

        Map<String, String> display = new LinkedHashMap<>();
        Map<String, String> legend = new LinkedHashMap<>();
        for (var group : groups.entrySet()) {
            String simple = group.getKey();
            List<String> members = group.getValue();
            // A unique simple name is shown bare and gets no legend entry.
            if (members.size() == 1) {
                display.put(members.get(0), simple);
                continue;
            }
            // Several types share this simple name. Dot-free tokens (Vaadin types)
            // keep the plain name; the rest get numbered names listed in the legend.
            boolean hasVaadinMember = members.stream().anyMatch(t -> t.indexOf('.') < 0);
            // For example, Button, com.a.Button and org.b.Button display as Button, Button~1 and
            // Button~2. If no member is dot-free, all are numbered.
            int suffix = 0;
            for (String token : members) {
                boolean privileged = hasVaadinMember && token.indexOf('.') < 0;
                if (privileged) {
                    display.put(token, simple);
                } else {
                    suffix++;
                    String name = simple + "~" + suffix;
                    display.put(token, name);
                    legend.put(name, token);
                }
            }
        }

        // An empty legend gives "", and renderAliased then appends nothing.
        String legendLine = legend.isEmpty() ? ""
                : "(types: " + legend.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue())
                        .collect(Collectors.joining(", "))
                        + ")";
        return new TypeDisplay(display, legendLine);
    }

    private static void collectTokens(NodeView n, LinkedHashSet<String> out) {
        out.add(n.type());
        n.children().forEach(c -> collectTokens(c, out));
    }

    static String simpleName(String token) {
        // For a dot-free token, lastIndexOf returns -1, so the whole token is returned.
        return token.substring(token.lastIndexOf('.') + 1);
    }

    /**
     * The display name for every node type in a view, plus the legend line
     * explaining any numbered types.
     */
    record TypeDisplay(Map<String, String> tokenToDisplay, String legend) {
    }

    /**
     * A resolved view over the driven UI. Carries the catalog (rooted at the
     * active overlay when present, else the UI) plus the {@link AliasRegistry}
     * scope key so adapters render aliases and resolve against the same view.
     */
    public static final class DrivenView {

        private final CatalogAccess access;
        private final String scope;
        private final AutomationCatalog catalog;
        private final UI ui;

        /** True when {@link #catalog} is rooted at the active overlay. */
        private final boolean rootedAtOverlay;

        /**
         * Private, so DrivenView instances come only from withCatalog.
         */
        private DrivenView(CatalogAccess access, String scope, AutomationCatalog catalog, UI ui,
                boolean rootedAtOverlay) {
            this.access = access;
            this.scope = scope;
            this.catalog = catalog;
            this.ui = ui;
            this.rootedAtOverlay = rootedAtOverlay;
        }

        public AutomationCatalog catalog() {
            return catalog;
        }

        /** Resolve a numeric alias to its real {@code sel} handle. */
        public String resolveAlias(String target) {
            return access.resolveAlias(scope, target);
        }

        /** Render a node tree with per-UI aliases substituted. */
        public String render(NodeView node, boolean freshSnapshot) {
            return access.renderAliased(node, freshSnapshot, scope);
        }

        /**
         * Focus to echo after a no-value action. Flushes pending UI changes, then
         * returns a catalog rooted at the currently open overlay, else at the UI
         * when this view was rooted at an overlay, else null to signal "use the
         * affected node".
         */
        public AutomationCatalog focusAfter() {
            // Flush again, because the action may have opened or closed an overlay.
            CatalogAccess.flushPendingUiChanges(ui);
            com.vaadin.flow.component.Component overlay = CatalogAccess.focusCapturingOverlay(ui);
            if (overlay != null) {
                return new AutomationCatalog(overlay);
            }
            // If this view was rooted at an overlay that has since closed, echo the whole UI
            // instead of the affected node.
            return rootedAtOverlay ? new AutomationCatalog(ui) : null;
        }
    }
}
