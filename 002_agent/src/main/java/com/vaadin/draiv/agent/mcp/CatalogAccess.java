package com.vaadin.draiv.agent.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.session.AgentScope;
import com.vaadin.draiv.session.AgentUi;
import com.vaadin.draiv.session.AssistedUi;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.draiv.session.UiKey;
import com.vaadin.flow.automation.Automation;
import com.vaadin.flow.automation.ai.AutomationCatalog;
import com.vaadin.flow.automation.ai.NodeView;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.contextmenu.ContextMenuBase;
import com.vaadin.flow.component.dialog.Dialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class CatalogAccess {

    private static final Logger log = LoggerFactory.getLogger(CatalogAccess.class);

    private final @Nullable DrivenUiResolver resolver;
    private final AliasRegistry aliasRegistry;

    /** Request header carrying the MCP session id of the calling agent. */
    static final String MCP_SESSION_HEADER = "Mcp-Session-Id";

    /** UI data key marking that the detach-time alias cleanup is already registered (one listener per UI). */
    private static final String ALIAS_CLEANUP_MARKER = "draiv.ai.aliasCleanupRegistered";

    /** Shared mapper for the selector JSON handled by alias resolution. */
    private static final ObjectMapper JSON = new ObjectMapper();

    public CatalogAccess(@Nullable DrivenUiResolver resolver, AliasRegistry aliasRegistry) {
        this.resolver = resolver;
        this.aliasRegistry = aliasRegistry;
    }

    /** The app UI that work runs against, as picked by {@link AssistedUi#target}. */
    private UI target() {
        return AssistedUi.target(resolver);
    }

    /**
     * Run {@code action} on the app UI through the driver, as the assisted user, with a catalog rooted at the
     * focus-capturing overlay when one is open. Registers the alias cleanup on UI detach and flushes pending UI
     * changes first. Fails when the open overlay is one of draiv's own controls.
     */
    public <T> T withCatalog(Function<DrivenView, T> action) {
        UI target = target();
        String scope = UiKey.of(target);
        AssistedUi.Identity user = AssistedUi.identity(resolver);
        String caller = caller();
        // caller() and the identity are read here, before the driver callback, because
        // RequestContextHolder is thread-bound; inside the callback the servlet request need not
        // be reachable.
        return Driver.runIn(target, AssistedUi.actor(resolver), driver -> user.runAs(() -> {
            UI ui = driver.ui();
            forgetAliasesOnDetach(ui, scope);
            // Pending changes are settled before the overlay lookup, so a dialog opened or closed
            // by queued work counts toward where the catalog is rooted.
            flushPendingUiChanges(ui);
            com.vaadin.flow.component.Component overlay = focusCapturingOverlay(ui);
            if (overlay != null && isDraivControl(overlay)) {
                // Draiv's own dialog blocks the screen but is meant for the user only.
                throw new IllegalStateException("The user has a dialog open that only they can use, and it "
                        + "blocks the screen. Ask them to close it, then try again.");
            }
            // Agent-scoped automation when present, else the whole UI; draiv's own controls and
            // closed overlays are left out.
            Automation base = AgentScope.automationFor(ui).orElseGet(() -> Automation.in(ui))
                    .ignoring(CatalogAccess::isDraivControl)
                    .ignoring(AgentUi::inClosedOverlay);
            // The overlay-rooted catalog is built from base, so the draiv-control and
            // closed-overlay filters still apply inside the overlay.
            AutomationCatalog catalog = new AutomationCatalog(overlay != null ? base.within(overlay) : base);
            return action.apply(new DrivenView(this, scope, catalog, ui, overlay != null,
                    openContextMenus(ui), base, AgentScope.confinesToView(ui), caller));
        }));
    }

    /**
     * The {@link #MCP_SESSION_HEADER} of the current servlet request, or {@code null} outside a servlet request or
     * when the header is absent.
     */
    private static @Nullable String caller() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes request) {
            return request.getRequest().getHeader(MCP_SESSION_HEADER);
        }
        return null;
    }

    /** Whether the component is one of draiv's own controls (marked with {@code data-draiv-control="true"}). */
    private static boolean isDraivControl(com.vaadin.flow.component.Component component) {
        return "true".equals(component.getElement().getAttribute("data-draiv-control"));
    }

    /** Registers, once per UI, a detach listener that drops the aliases of {@code scope}. */
    private void forgetAliasesOnDetach(UI ui, String scope) {
        if (ComponentUtil.getData(ui, ALIAS_CLEANUP_MARKER) != null) {
            return;
        }
        // The marker is set before the listener is added, so every later call on the same UI
        // returns early and listeners never stack.
        ComponentUtil.setData(ui, ALIAS_CLEANUP_MARKER, Boolean.TRUE);
        ui.addDetachListener(event ->
                aliasRegistry.reset(scope));
    }

    /** Settles pending UI changes via {@link AgentUi#settle}; failures are logged and ignored. */
    private static void flushPendingUiChanges(UI ui) {
        try {
            // On failure the call goes on against the unsettled state. The exception is logged at
            // debug only.
            AgentUi.settle(ui);
        } catch (RuntimeException e) {
            log.debug("Could not flush pending before-client-response executions", e);
        }
    }

    /**
     * The open context menus among the UI's children and, when a modal component is active, among that
     * component's children.
     */
    private static List<com.vaadin.flow.component.Component> openContextMenus(UI ui) {
        // The children are copied into a mutable list because the modal's children are added to
        // it. A context menu may hang under the active modal instead of the UI.
        ArrayList<com.vaadin.flow.component.Component> children = new ArrayList<>(ui.getChildren().toList());
        if (ui.getInternals().hasModalComponent()) {
            children.addAll(ui.getInternals().getActiveModalComponent().getChildren().toList());
        }
        return children.stream()
                .filter(c -> c instanceof ContextMenuBase<?, ?, ?> m && m.isOpened())
                .toList();
    }

    /**
     * The component that captures focus: the active modal component unless it sits in a closed overlay
     * ({@link AgentUi#inClosedOverlay}), otherwise the last open, non-modeless Dialog among the UI's children.
     * Null when nothing captures focus.
     */
    private static com.vaadin.flow.component.Component focusCapturingOverlay(UI ui) {
        if (ui.getInternals().hasModalComponent()) {
            com.vaadin.flow.component.Component modal = ui.getInternals().getActiveModalComponent();
            // A modal sitting in a closed overlay is passed over, and the dialog scan decides
            // instead.
            if (modal != null && !AgentUi.inClosedOverlay(modal)) {
                return modal;
            }
        }
        // The last matching dialog in child order wins. Modeless dialogs do not capture focus and
        // are skipped.
        return ui.getChildren()
                .filter(Dialog.class::isInstance)
                .map(Dialog.class::cast)
                .filter(d -> d.isOpened() && d.getModality() != ModalityMode.MODELESS)
                .reduce((first, second) -> second)
                .orElse(null);
    }

    /**
     * Renders a node tree for the model: one line per node, indented two spaces per depth, with the type (shortened
     * by {@link #computeTypeDisplay}), id/label/text/value in the {@link #quoted} format, the state words
     * ({@code required}, {@code invalid} with its error), {@code can=[..]}, {@code [not-usable ..]} when blocked,
     * the node's {@code detail()} tokens, and {@code sel=#N} aliases for nodes that offer an interaction verb. The
     * type legend follows when simple names collided.
     *
     * @param node the enumeration root
     * @param freshSnapshot true to drop the scope's previous aliases before rendering
     */
    public String renderAliased(NodeView node, boolean freshSnapshot, String scope) {
        if (node == null) {
            return "(no matching component)";
        }
        if (freshSnapshot) {
            // A fresh enumeration: the previous snapshot's aliases must not live on under this one.
            aliasRegistry.reset(scope);
        }
        TypeDisplay types = computeTypeDisplay(node);
        StringBuilder sb = new StringBuilder();
        renderAliasedInto(node, 0, sb, scope, types.tokenToDisplay());
        // The legend follows the last node line, only when some name collided.
        if (!types.legend().isEmpty()) {
            sb.append(types.legend()).append('\n');
        }
        return sb.toString();
    }

    /** Top-level entry: no enclosing parent, so {@link #isOwnTextNode} never matches. */
    private void renderAliasedInto(NodeView n, int depth, StringBuilder sb, String scope,
            Map<String, String> typeDisplay) {
        renderAliasedInto(n, null, depth, sb, scope, typeDisplay);
    }

    /**
     * @param parent the already-emitted enclosing node (null for the walk root) — used to detect a leaf that only
     *               repeats the parent's text ({@link #isOwnTextNode})
     */
    private void renderAliasedInto(NodeView n, NodeView parent, int depth, StringBuilder sb, String scope,
            Map<String, String> typeDisplay) {
        // Skip a text-only leaf that repeats its parent's text; the parent line already shows it.
        if (isOwnTextNode(n, parent)) {
            return;
        }
        // Every type in this tree is mapped by computeTypeDisplay. The raw token is only a
        // fallback for a map from another tree.
        sb.append("  ".repeat(depth)).append(typeDisplay.getOrDefault(n.type(), n.type()));
        if (n.id() != null) {
            sb.append(" id=").append(quoted(n.id()));
        }
        if (n.label() != null) {
            sb.append(" label=").append(quoted(n.label()));
        }
        if (n.text() != null) {
            sb.append(" text=").append(quoted(n.text()));
        }
        if (n.value() != null) {
            sb.append(" value=").append(quoted(n.value()));
        }
        if (n.required()) {
            sb.append(" required");
        }
        if (n.invalid()) {
            sb.append(" invalid");
            if (n.errorMessage() != null && !n.errorMessage().isBlank()) {
                sb.append(" error=").append(quoted(n.errorMessage()));
            }
        }
        if (!n.can().isEmpty()) {
            sb.append(" can=").append(n.can());
        }
        if (!n.usable()) {
            sb.append(" [not-usable ").append(n.reasons()).append(']');
        }
        // Self-reported detail tokens, emitted verbatim.
        n.detail().forEach(d -> sb.append(' ').append(d));
        // Aliases only for nodes that offer an interaction verb.
        if (!n.can().isEmpty()) {
            // The alias goes last on the line, after the detail tokens. Only nodes with a verb get
            // one, so an alias always names something actionable.
            sb.append(" sel=#").append(aliasRegistry.alias(scope, n.sel()));
        }
        sb.append('\n');
        // Each child gets n as its parent, so a text leaf repeating n's text is dropped one level
        // down.
        n.children().forEach(c -> renderAliasedInto(c, n, depth + 1, sb, scope, typeDisplay));
    }

    /**
     * True when {@code n} is a leaf whose only identity is a {@code text} equal to its parent's text: no label, no
     * value, no verbs, no detail tokens and no children. Such a node is dropped from the render.
     */
    private static boolean isOwnTextNode(NodeView n, NodeView parent) {
        // An id, required or invalid flag does not keep such a leaf. Only label, value, verbs,
        // detail and children do. Only the direct parent's text is compared.
        return parent != null && n.text() != null
                && n.text().equals(parent.text())
                && n.label() == null
                && n.value() == null
                && n.can().isEmpty()
                && n.detail().isEmpty()
                && n.children().isEmpty();
    }

    /**
     * Double-quoted scalar escaping backslash, double quote, newline and carriage return, so a multiline value
     * stays on one line. Used by {@link #renderAliased}.
     */
    static String quoted(Object value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                // Example: a value with a quote and a line break, a"b then c, renders as "a\"b\nc"
                // on one line. Tabs and other control characters pass unchanged. A null value
                // renders as "null".
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                default -> out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Resolve a possibly aliased target to its node handle. Accepts {@code #N} or a bare number, optionally
     * surrounded by quotes, prefixed with {@code sel=}, wrapped as {@code {"sel": ...}}, or given as the
     * {@code within} of a selector JSON. Unknown aliases fail with a hint to re-inspect; anything else passes
     * through unchanged.
     */
    public String resolveAlias(String scope, String target) {
        if (target == null) {
            return null;
        }
        String trimmed = target.trim();
        // The length check keeps a lone quote, which both starts and ends with '"', from reaching
        // substring(1, 0). Quotes are stripped before the sel= prefix, so "sel=#3" inside quotes
        // resolves.
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        if (trimmed.startsWith("sel=")) {
            trimmed = trimmed.substring("sel=".length()).trim();
        }
        String wrapped = trimmed.startsWith("{") ? selKeyOnly(trimmed) : null;
        if (wrapped != null) {
            // The inner sel text goes through the full resolution again, so {"sel":"sel=#3"} and
            // {"sel":"#3"} both resolve. Each round strips a layer, so the recursion ends.
            return resolveAlias(scope, wrapped);
        }
        if (trimmed.startsWith("{") && trimmed.contains("\"within\"")) {
            String withHandle = withinAliasResolved(scope, trimmed);
            if (withHandle != null) {
                return withHandle;
            }
        }
        String digits = trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
        // A digit run too long for an int makes parseInt throw NumberFormatException, an
        // IllegalArgumentException like the unknown-alias case.
        if (digits.matches("\\d+")) {
            String handle = aliasRegistry.resolve(scope, Integer.parseInt(digits));
            if (handle == null) {
                throw new IllegalArgumentException("Unknown alias " + trimmed
                        + ". Call inspect to refresh the view, then use a sel=#N token from it.");
            }
            return handle;
        }
        // The original target is returned, not the trimmed form, so surrounding whitespace is kept
        // on pass-through.
        return target;
    }

    /**
     * The selector JSON with its textual {@code within} (or {@code within: {"sel": ...}}) replaced by the resolved
     * handle, or null when there is no such {@code within} or the JSON does not parse.
     */
    private String withinAliasResolved(String scope, String selectorJson) {
        try {
            JsonNode node = JSON.readTree(selectorJson);
            JsonNode within = node.get("within");
            // A within of the form {"sel": ...} is unwrapped only when sel is its single key and
            // is text.
            if (within != null && within.isObject() && within.size() == 1 && within.get("sel") != null
                    && within.get("sel").isTextual()) {
                within = within.get("sel");
            }
            if (within == null || !within.isTextual()) {
                return null;
            }
            String handle = resolveAlias(scope, within.asText());
            ((ObjectNode) node).set("within", JSON.readTree(handle));
            return JSON.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /** The {@code sel} text of a selector JSON object whose only key is {@code sel}, else null. */
    private static String selKeyOnly(String selectorJson) {
        try {
            JsonNode node = JSON.readTree(selectorJson);
            return node.isObject() && node.size() == 1 && node.get("sel") != null && node.get("sel").isTextual()
                    ? node.get("sel").asText() : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /** One catalog access on the driven UI, handed to a {@code withCatalog} action. */
    public static final class DrivenView {

        // UI data key for the screen last shown in full, together with the caller it was shown to.
        private static final String SHOWN_IN_FULL = "draiv.screen-shown-in-full";

        private final CatalogAccess access;
        private final String scope;
        private final AutomationCatalog catalog;
        private final UI ui;
        private final boolean rootedAtOverlay;
        private final List<com.vaadin.flow.component.Component> menusOpenBefore;
        /** Base automation the view's catalogs are built from. */
        private final Automation automation;
        /** Whether the agent scope confines this view ({@link AgentScope#confinesToView}). */
        private final boolean scoped;
        /** The MCP session making this call (see {@link #caller()}); scopes the shown-in-full record. */
        private final @Nullable String caller;

        private DrivenView(CatalogAccess access, String scope, AutomationCatalog catalog, UI ui,
                boolean rootedAtOverlay, List<com.vaadin.flow.component.Component> menusOpenBefore,
                Automation automation, boolean scoped, @Nullable String caller) {
            this.caller = caller;
            this.menusOpenBefore = menusOpenBefore;
            this.automation = automation;
            this.scoped = scoped;
            this.access = access;
            this.scope = scope;
            this.catalog = catalog;
            this.ui = ui;
            this.rootedAtOverlay = rootedAtOverlay;
        }

        /** The call's catalog, rooted at the focus-capturing overlay when one was open. */
        public AutomationCatalog catalog() {
            return catalog;
        }

        /** Whether the agent scope confines this view. */
        public boolean isScoped() {
            return scoped;
        }

        /** Whether {@link #catalog()} is rooted at a rendered overlay rather than the whole UI. */
        public boolean isRootedAtOverlay() {
            return rootedAtOverlay;
        }

        /**
         * Whether the overlay this view was rooted at has closed since, i.e. no overlay captures focus anymore.
         * Always false when the view was not rooted at an overlay.
         */
        public boolean overlayClosed() {
            // This does not flush, and it is true only when no overlay captures focus at all. An
            // overlay replaced by another counts as not closed.
            return rootedAtOverlay && focusCapturingOverlay(ui) == null;
        }

        /** The focus-capturing overlay now, read after flushing pending UI changes; null when none. */
        public com.vaadin.flow.component.Component overlayNow() {
            flushPendingUiChanges(ui);
            return focusCapturingOverlay(ui);
        }

        /**
         * A catalog for the current screen: within {@link #overlayNow()} when an overlay is open, the base
         * automation otherwise.
         */
        public AutomationCatalog screenNow() {
            com.vaadin.flow.component.Component overlay = overlayNow();
            return new AutomationCatalog(overlay != null ? automation.within(overlay) : automation);
        }

        /** A catalog over the whole base automation, regardless of any open overlay. */
        public AutomationCatalog wholeCatalog() {
            return new AutomationCatalog(automation);
        }

        /**
         * A catalog within the first context menu opened since this call began, or null when none. Flushes
         * pending UI changes first.
         */
        public AutomationCatalog openedMenu() {
            flushPendingUiChanges(ui);
            return openContextMenus(ui).stream()
                    .filter(m -> !menusOpenBefore.contains(m))
                    .findFirst()
                    .map(m -> new AutomationCatalog(automation.within(m)))
                    .orElse(null);
        }

        /** Records the screen shown in full to this caller; null clears the record. */
        public void shownInFull(@Nullable String screen) {
            // There is one slot per UI. Recording for one caller overwrites another caller's
            // record.
            ComponentUtil.setData(ui, SHOWN_IN_FULL, screen == null ? null : new Shown(caller, screen));
        }

        /** The screen last shown in full to this caller, or null when none was recorded for it. */
        public @Nullable String lastShownInFull() {
            Shown shown = (Shown) ComponentUtil.getData(ui, SHOWN_IN_FULL);
            // Objects.equals lets a null caller, outside a servlet request, match a record made
            // with a null caller.
            return shown != null && Objects.equals(shown.caller(), caller) ? shown.screen() : null;
        }

        /** A screen shown in full and the caller it was shown to — see {@link #lastShownInFull}. */
        private record Shown(@Nullable String caller, String screen) {}

        /** Resolve a possibly aliased target in this call's alias scope. */
        public String resolveAlias(String target) {
            return access.resolveAlias(scope, target);
        }

        /** Render a node tree with this call's alias scope. */
        public String render(NodeView node, boolean freshSnapshot) {
            return access.renderAliased(node, freshSnapshot, scope);
        }

        /**
         * Where focus sits after an action, read after flushing pending UI changes: a context menu opened since
         * this call began, else the focus-capturing overlay, else — for views rooted at an overlay — the whole
         * base automation. Null otherwise.
         */
        public AutomationCatalog focusAfter() {
            flushPendingUiChanges(ui);
            Optional<com.vaadin.flow.component.Component> menu = openContextMenus(ui).stream()
                    .filter(m -> !menusOpenBefore.contains(m))
                    .findFirst();
            if (menu.isPresent()) {
                return new AutomationCatalog(automation.within(menu.get()));
            }
            com.vaadin.flow.component.Component overlay = focusCapturingOverlay(ui);
            if (overlay != null) {
                return new AutomationCatalog(automation.within(overlay));
            }
            // If the view was rooted at an overlay and nothing captures focus now, focus returned
            // to the page, so the whole catalog is given. Otherwise null means focus did not move.
            return rootedAtOverlay ? new AutomationCatalog(automation) : null;
        }
    }

    /**
     * The display-name map and legend line for one render pass. {@link #tokenToDisplay} maps every type token in the
     * tree to its printed form; {@link #legend} is the ready-rendered {@code (types: ...)} line, or empty when no name
     * collided.
     */
    record TypeDisplay(Map<String, String> tokenToDisplay, String legend) {}

    /**
     * Display names for the tree's type tokens: a token whose simple name is unique shows that simple name. Within
     * a group of tokens sharing a simple name, unqualified tokens keep the bare simple name when the group has one;
     * the others get {@code ~n} suffixes, numbered per group, and are listed in the legend.
     */
    static TypeDisplay computeTypeDisplay(NodeView root) {
        // Insertion order follows the depth-first walk, so ~n numbers go by first appearance in
        // the tree.
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        collectTokens(root, tokens);
        // Bucket by simple name: every bucket with >1 token holds colliding types; singles keep their bare name.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String token : tokens) {
            groups.computeIfAbsent(simpleName(token), key -> new ArrayList<>()).add(token);
        }
        Map<String, String> display = new LinkedHashMap<>();
        Map<String, String> legend = new LinkedHashMap<>(); // simple-name~n -> token, in insertion order
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            String simple = group.getKey();
            List<String> members = group.getValue();
            if (members.size() == 1) {
                display.put(members.get(0), simple);
                continue;
            }
            // Unqualified tokens keep the bare name when the group has any; all others are numbered.
            boolean hasVaadinMember = members.stream().anyMatch(t -> t.indexOf('.') < 0);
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
        String legendLine = legend.isEmpty() ? "" : "(types: " + legend.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", ")) + ")";
        return new TypeDisplay(display, legendLine);
    }

    private static void collectTokens(NodeView n, LinkedHashSet<String> out) {
        out.add(n.type());
        n.children().forEach(c -> collectTokens(c, out));
    }

    /** Simple name = everything after the last '.', or the whole token when unqualified. */
    static String simpleName(String token) {
        // lastIndexOf returns -1 for an unqualified token, so the substring starts at 0. Example:
        // a.b.C gives C, and Button stays Button.
        return token.substring(token.lastIndexOf('.') + 1);
    }
}
