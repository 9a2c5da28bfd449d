package com.vaadin.draiv.agent.macro;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.draiv.agent.mcp.CapabilityMcpTools;
import com.vaadin.draiv.script.InMemoryScriptSource;
import com.vaadin.draiv.script.Input;
import com.vaadin.draiv.script.Script;
import com.vaadin.draiv.script.ScriptSource;
import com.vaadin.draiv.script.Step;
import com.vaadin.draiv.session.AssistedUi;
import com.vaadin.draiv.session.DrivenUiResolver;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;

import java.util.Map;
import java.util.Set;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.ai.tool.definition.DefaultToolDefinition;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.function.FunctionToolCallback;

/**
 * The macros of an application as tools: {@link #run} runs one the
 * application wrote (or a learned one) by name, learned macros are also
 * offered as tools of their own in {@link #viewMacroCallbacks()}, and
 * {@link #make} writes a routine once, runs it for many items and keeps it as
 * a learned macro when every run went through.
 */
public class MacroTools {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final ScriptSource scripts;
    private final LearnedMacros learned;
    /** The macro-making tool is wanted, and learned macros are on offer. */
    private final boolean offersMake;
    /**
     * The application gave macros of its own. Without them, run_macro is only
     * offered when there are no learned macros either.
     */
    private final boolean applicationMacros;
    private final DrivenUiResolver resolver;
    private final CapabilityMcpTools screen;

    /**
     * Exposes the macros and the means to drive them on the user interface
     * the resolver gives; the screen a run leaves is described after each run.
     *
     * @param scripts
     *            the macros this application offers, or null for none
     * @param screen
     *            the tools of the same application, used to describe the screen
     *            a run leaves, not null
     */
    public MacroTools(ScriptSource scripts, DrivenUiResolver resolver, CapabilityMcpTools screen) {
        this(scripts, null, resolver, screen);
    }

    /**
     * Exposes the application's macros with learned ones as a further source of
     * remembered routines, offering macro making when there are learned ones.
     *
     * @param scripts
     *            the macros this application offers, or null for none
     * @param learned
     *            the learned routines, or null for none
     * @param screen
     *            the tools of the same application, used to describe the screen
     *            a run leaves, not null
     */
    public MacroTools(ScriptSource scripts, LearnedMacros learned, DrivenUiResolver resolver, CapabilityMcpTools screen) {
        this(scripts, learned, learned != null, resolver, screen);
    }

    /**
     * Exposes the application's macros with learned ones as a further source of
     * remembered routines, for this pipeline to find, run and make.
     *
     * @param scripts
     *            the macros this application offers, or null for none
     * @param learned
     *            the learned routines, or null for none
     * @param makesWanted
     *            the model offers macro making; only taken when there are
     *            learned macros
     * @param screen
     *            the tools of the same application, used to describe the screen
     *            a run leaves, not null
     */
    public MacroTools(ScriptSource scripts, LearnedMacros learned, boolean makesWanted,
                      DrivenUiResolver resolver, CapabilityMcpTools screen) {
        // Making needs somewhere to keep the result, so it is off without learned macros whatever
        // makesWanted says.
        this.offersMake = makesWanted && learned != null;
        this.applicationMacros = scripts != null;
        // With no application macros an empty source is used, so later code never checks scripts
        // for null.
        this.scripts = scripts != null ? scripts : new InMemoryScriptSource(java.util.List.of());
        this.learned = learned;
        this.resolver = resolver;
        this.screen = screen;
    }

    /**
     * What the chat says when a macro is asked for. Inputs go by name; a
     * routine reading element fields of a list takes that list as a JSON array
     * of objects. To run the routine on many items, give one inputs object per
     * item: one call may stand for a plan per session or a row per entity, and
     * the routine runs once for each, in order.
     */
    public record Request(
            @ToolParam(description = "The macro's name, as listed in this tool's description") String name,
            @ToolParam(description = "The macro's inputs by name; a list input is a JSON array "
                    + "(of objects, when the macro reads fields of its elements)",
                    required = false) Map<String, Object> inputs,
            @ToolParam(description = "To run the macro several times in this one call (a plan per "
                    + "session, a row per item): one inputs object per run, in order; "
                    + "instead of inputs",
                    required = false) java.util.List<Map<String, Object>> runs) {

        public Request(String name, Map<String, Object> inputs) {
            this(name, inputs, null);
        }
    }

    /** The run_macro tool, its description listing the macros as they are when asked. */
    public ToolCallback callback() {
        // Wrapped so the listing is rebuilt on every getToolDefinition. The description handed to
        // the builder serves only its construction.
        return new Described(
                FunctionToolCallback.builder("run_macro", this::run)
                        .description(description()).inputType(Request.class).build(),
                this::description);
    }

    /**
     * The working tools for this pipeline: run_macro when there are no learned
     * macros or the application has macros of its own, and make_macro when
     * macro making is offered.
     */
    public java.util.List<ToolCallback> callbacks() {
        java.util.List<ToolCallback> tools = new java.util.ArrayList<>();
        // When there are learned macros, run_macro is left out unless the application has its own,
        // since learned macros come as tools of their own.
        if (learned == null || applicationMacros) {
            tools.add(callback());
        }
        if (offersMake) {
            tools.add(makeCallback());
        }
        return tools;
    }

    /**
     * The learned macros as tools of their own, those of the current view
     * first, each told what it does and which view it was made on. Empty
     * without learned macros.
     */
    public java.util.List<ToolCallback> viewMacroCallbacks() {
        if (learned == null) {
            return java.util.List.of();
        }
        java.util.List<ToolCallback> tools = new java.util.ArrayList<>();
        for (Script script : ordered()) {
            tools.add(new MacroTool(script));
        }
        return tools;
    }

    /**
     * The fields each element of a list input is known by, tallied from the
     * ForEach steps that run over that input.
     */
    public static java.util.List<String> fieldsOf(Script script, String listInput) {
        // Keeps the first-seen order and drops repeats.
        Set<String> fields = new java.util.LinkedHashSet<>();
        collectFields(script.steps(), listInput, fields);
        return java.util.List.copyOf(fields);
    }

    private static void collectFields(java.util.List<Step> steps, String listInput,
                                      Set<String> into) {
        for (Step step : steps) {
            if (step instanceof Step.ForEach each) {
                String as = each.as() == null ? "item" : each.as();
                // Only a ForEach whose in is exactly this input's placeholder counts, e.g.
                // "${lines}". An alias left null reads as "item".
                if (("${" + listInput + "}").equals(each.in())) {
                    // Fields are read from the JSON text of the loop's steps, so a placeholder
                    // anywhere inside them counts: with as "row", "${row.sku}" yields sku. A field
                    // name ends at the first character that is not a letter, digit, underscore or
                    // hyphen.
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("\\$\\{" + java.util.regex.Pattern.quote(as) + "\\.([A-Za-z0-9_-]+)")
                            .matcher(JSON.valueToTree(each.steps()).toString());
                    while (m.find()) {
                        into.add(m.group(1));
                    }
                }
                // Nested loops are searched whether or not this one matched, since an inner loop
                // may run over the same input.
                collectFields(each.steps(), listInput, into);
            }
        }
    }

    /** A macro's name as a tool name: kebab names, underscored. */
    static String toolName(String macro) {
        // E.g. "add-stock-line" becomes "add_stock_line".
        return macro.replace('-', '_');
    }

    /** One kept routine as a tool of its own, told from the routine. */
    private final class MacroTool implements ToolCallback {

        private final Script script;
        private final ToolDefinition definition;

        MacroTool(Script script) {
            this.script = script;
            com.fasterxml.jackson.databind.node.ObjectNode item = JSON.createObjectNode().put("type", "object");
            com.fasterxml.jackson.databind.node.ObjectNode properties = item.putObject("properties");
            com.fasterxml.jackson.databind.node.ArrayNode required = item.putArray("required");
            for (Input input : script.inputs()) {
                // A list input becomes an array of objects whose fields are the ones fieldsOf
                // finds, all typed as strings.
                if (input.type() == Input.InputType.list) {
                    com.fasterxml.jackson.databind.node.ObjectNode list = properties.putObject(input.name())
                            .put("type", "array");
                    com.fasterxml.jackson.databind.node.ObjectNode element = JSON.createObjectNode()
                            .put("type", "object");
                    com.fasterxml.jackson.databind.node.ObjectNode fields = element.putObject("properties");
                    fieldsOf(script, input.name()).forEach(f -> fields.putObject(f).put("type", "string"));
                    list.set("items", element);
                } else {
                    properties.putObject(input.name()).put("type", "string");
                }
                // Every input is required, a list as much as a string. Element fields are typed
                // but not required.
                required.add(input.name());
            }
            com.fasterxml.jackson.databind.node.ObjectNode schema = JSON.createObjectNode().put("type", "object");
            com.fasterxml.jackson.databind.node.ObjectNode runs = schema.putObject("properties")
                    .putObject("runs").put("type", "array")
                    .put("description", "One object per item, in order; the routine runs once for each.");
            runs.set("items", item);
            // runs is the schema's only property, so one call always carries its items as a list,
            // even for a single item.
            schema.putArray("required").add("runs");
            String view = viewOf(script);
            this.definition = DefaultToolDefinition.builder()
                    .name(toolName(script.name()))
                    .description(withoutView(script.description(), script.name()) + ". A routine done before"
                            + (view == null ? "" : " on the view '/" + view + "'")
                            + ", kept as a macro: " + (view == null ? ""
                            : "it opens that view itself when the run is elsewhere, then ")
                            + "runs once per item in runs, all in this one call, "
                            + "like a user would. Returns how the runs went and the screen they left.")
                    .inputSchema(schema.toString())
                    .build();
        }

        @Override
        public ToolDefinition getToolDefinition() {
            return definition;
        }

        @Override
        public String call(String toolInput) {
            java.util.List<Map<String, Object>> runs;
            try {
                // A null or blank input is read as {}, which has no runs and so ends in the error
                // below. Malformed runs, missing runs and an empty list all get the same message,
                // before anything is driven.
                com.fasterxml.jackson.databind.JsonNode node = JSON
                        .readTree(toolInput == null || toolInput.isBlank() ? "{}" : toolInput);
                runs = JSON.convertValue(node.path("runs"),
                        JSON.getTypeFactory().constructCollectionType(java.util.List.class, Map.class));
            } catch (Exception e) {
                return "error: give runs, an array of one object of inputs per item";
            }
            if (runs == null || runs.isEmpty()) {
                return "error: give runs, an array of one object of inputs per item";
            }
            String view = viewOf(script);
            String opened = "";
            // The stored view was taken from viewPath when the macro was made, so this compares
            // like with like. Opening is skipped when the current view is unknown or already the
            // macro's.
            if (view != null && !view.equals(viewPath())) {
                try {
                    // A one-step routine that only navigates, run with finishes false so the check
                    // for dialogs left open does not apply. If it fails, the method returns before
                    // any run is driven.
                    drive(new Script("open-" + script.name(), null, java.util.List.of(),
                            java.util.List.of(new Step.Navigate(view))), Map.of(), false);
                    opened = "Opened the view '/" + view + "' the macro was made on.\n";
                } catch (Stopped e) {
                    return "error: could not open the view '/" + view
                            + "' the macro was made on: " + rootMessage(e.getCause());
                }
            }
            // Learned macros always have to finish here, so a dialog left open stops the run.
            return opened + runScript(script,
                    runs.stream().map(MacroTools::asText).toList(), true);
        }

        @Override
        public String call(String toolInput, ToolContext toolContext) {
            // The tool context is not used.
            return call(toolInput);
        }
    }

    /** The run_macro description: each macro with its inputs. */
    public String description() {
        // Loads every macro on each call, so the listing reflects the source as it is now.
        String macros = scripts.list().stream()
                .map(name -> signature(scripts, name))
                .collect(java.util.stream.Collectors.joining("\n"));
        return "Run one of the application's macros: a routine it wrote for a task on "
                + "this UI (e.g. fill a form, a row per element of a list), driven like "
                + "a user would. Prefer a macro to driving the same fields yourself: "
                + "one call does the whole routine, and with runs, the routine for "
                + "every item at once. Returns whether it ran and the screen it left."
                + "\nMacros:\n" + (macros.isEmpty() ? "(none)" : macros);
    }

    private static String signature(ScriptSource source, String name) {
        try {
            Script script = source.load(name);
            String inputs = script.inputs().stream()
                    .map(i -> input(i) + listFields(script, i))
                    .collect(java.util.stream.Collectors.joining(", "));
            return "- " + name + "(" + inputs + ")"
                    + (script.description() == null ? "" : ": " + script.description());
        } catch (RuntimeException e) {
            // A macro that fails to load is still listed, by name alone.
            return "- " + name;
        }
    }

    /** The element fields a list input's macro reads, for the description. */
    private static String listFields(Script script, Input input) {
        if (input.type() != Input.InputType.list) {
            return "";
        }
        java.util.List<String> fields = fieldsOf(script, input.name());
        // Gives e.g. " of {sku, qty}", or nothing when no loop reads the list's fields.
        return fields.isEmpty() ? ""
                : " of {" + String.join(", ", fields) + "}";
    }

    private static String input(Input input) {
        return input.name()
                + (input.type() == Input.InputType.string ? "" : ": " + input.type())
                + (input.defaultValue() == null ? "" : " = " + input.defaultValue());
    }

    /** Runs a requested macro and returns a short human readable result. */
    public String run(Request request) {
        if (request == null || request.name() == null || request.name().isBlank()) {
            return "error: name the macro to run";
        }
        // Drops a trailing parenthesized part, so a name echoed from the listing, such as
        // "add-line(product, qty)", finds "add-line". The error below still quotes the name as
        // given.
        String name = request.name().strip().replaceFirst("\\s*\\(.*\\)\\s*$", "");
        Script script = find(name);
        if (script == null) {
            java.util.List<String> all = new java.util.ArrayList<>(scripts.list());
            if (learned != null) {
                all.addAll(learned.list());
            }
            // Lists application and learned names together. The name is quoted as given, before
            // the parentheses were cut.
            return "error: no macro called '" + request.name() + "'. Macros: "
                    + String.join(", ", all);
        }
        // A non-empty runs list wins over inputs. With neither, the macro runs once with no
        // inputs.
        java.util.List<Map<String, Object>> runs = request.runs() != null && !request.runs().isEmpty()
                ? request.runs() : java.util.List.of(request.inputs() == null ? Map.of() : request.inputs());
        // find prefers the application's macro, so this is true exactly for a learned macro. A
        // learned macro must close every dialog it opens, while an application macro may leave one
        // open.
        return runScript(script, runs, !scripts.exists(script.name()));
    }

    private String runScript(Script script, java.util.List<Map<String, Object>> runs,
                             boolean finishes) {
        return runAll(script, runs, finishes).text() + "The screen now:\n" + screen.screenNow();
    }

    private Script find(String name) {
        // An application macro wins over a learned one of the same name.
        if (scripts.exists(name)) {
            return scripts.load(name);
        }
        return learned != null && learned.exists(name) ? learned.load(name) : null;
    }

    /** What a run of the runs came to: the report, where it stopped, and whether every run went through. */
    private record Outcome(String text, int done, boolean ok) {}

    /** Runs the routine once per item, stopping at the first run that fails. */
    private Outcome runAll(Script script, java.util.List<Map<String, Object>> runs, boolean finishes) {
        StringBuilder outcome = new StringBuilder();
        int i = 0;
        while (i < runs.size()) {
            // The run number is shown only when there is more than one run.
            String label = runs.size() == 1 ? "" : " (run " + (i + 1) + " of " + runs.size() + ")";
            try {
                drive(script, runs.get(i), finishes);
                // i advances only after a run goes through, so when one stops, i is both that
                // run's index and the number done before it. With five runs and the third
                // stopping, the label reads "run 3 of 5" and done is 2.
                i++;
            } catch (Stopped e) {
                outcome.append("error: the macro ").append(script.name())
                        .append(" stopped").append(label).append(": ")
                        .append(rootMessage(e.getCause()))
                        .append(e.closedDialogs > 0
                                ? ". The dialog it had opened was closed unsaved, so "
                                + "that run saved nothing; fix its inputs and run it "
                                + "again with this tool, rather than finishing it by hand"
                                : ". What it did before that stays done")
                        .append(i + 1 < runs.size() ? "; the later runs did not run" : "")
                        .append(".\n");
                return new Outcome(outcome.toString(), i, false);
            }
        }
        outcome.append("ok: the macro ").append(script.name()).append(" ran")
                .append(runs.size() == 1 ? "" : " for all " + runs.size() + " runs").append(".\n");
        return new Outcome(outcome.toString(), runs.size(), true);
    }

    /**
     * What the chat should know before working: the learned macros as tools,
     * those of the current view first, and, when make_macro is offered, when
     * to use it. Appended to the system prompt; empty without learned macros.
     */
    public String briefing() {
        if (learned == null) {
            return "";
        }
        java.util.List<Script> own = ordered();
        // Empty when no learned macro loads, leaving only the make_macro part when that is
        // offered.
        String kept = own.isEmpty() ? "" : "LEARNED MACROS\n"
                + "These tools do routines done before, each on its view, which a tool opens itself "
                + "when the run is elsewhere:\n"
                + own.stream().map(this::briefed).collect(java.util.stream.Collectors.joining("\n"))
                + "\nWhen the goal asks for one of these routines, for one item or many, call that "
                + "tool ONCE with every item in its runs. It needs no inspect first, no navigation "
                + "to its view and no apply_many.\n";
        if (!offersMake) {
            return kept;
        }
        return kept + "REPEATED ROUTINES\n"
                + "- When the goal repeats the same steps for several items (a form filled once "
                + "per line of a list, the same change to many rows) and no tool above does them, "
                + "write the steps once with make_macro, for one item with ${input} placeholders, "
                + "and give every item's values in its runs, instead of spelling them out item "
                + "by item in apply_many. It becomes a tool for later requests.\n";
    }

    /** One kept routine, told from the routine. */
    private String briefed(Script script) {
        String name = script.name();
        try {
            String view = viewOf(script);
            return "- " + toolName(name) + (view == null ? "" : " (on /" + view + ")") + ": "
                    + signature(learned.asSource(), name).replaceFirst("^- ", "")
                            .replaceFirst("\\s*\\(made on the view '[^']*'\\)", "");
        } catch (RuntimeException e) {
            return "- " + toolName(name);
        }
    }

    /** The kept routines, those of the view in use first. */
    private java.util.List<Script> ordered() {
        String where = viewPath();
        java.util.List<Script> here = new java.util.ArrayList<>();
        java.util.List<Script> elsewhere = new java.util.ArrayList<>();
        for (String name : learned.list()) {
            try {
                Script script = learned.load(name);
                String view = viewOf(script);
                (view != null && view.equals(where) ? here : elsewhere).add(script);
            } catch (RuntimeException e) {
                // A macro that fails to load is left out.
            }
        }
        here.addAll(elsewhere);
        return here;
    }

    /**
     * Must match the clause toScript writes exactly. viewOf takes only the first match.
     */
    private static final java.util.regex.Pattern MADE_ON =
            java.util.regex.Pattern.compile("\\(made on the view '([^']*)'\\)");

    /**
     * The view a macro was made on, told in its description, or null when it
     * says nothing.
     */
    public static String viewOf(Script script) {
        if (script.description() == null) {
            return null;
        }
        java.util.regex.Matcher m = MADE_ON.matcher(script.description());
        return m.find() ? m.group(1) : null;
    }

    /** A description with the view clause taken out, for the tool's own text. */
    private static String withoutView(String description, String fallback) {
        // The clause is removed, then one trailing period. So "Adds a line. (made on the view
        // 'stock')" gives "Adds a line", and a description that was only the clause falls back to
        // the macro's name.
        String text = description == null ? "" : MADE_ON.matcher(description).replaceAll("").strip();
        text = text.replaceAll("\\.$", "");
        return text.isEmpty() ? fallback : text;
    }

    /** Two briefings joined by a blank line, leaving out empty ones. */
    public static java.util.function.Supplier<String> briefings(
            java.util.function.Supplier<String> first, java.util.function.Supplier<String> second) {
        // Both suppliers are read each time the result is asked for. Null or blank briefings are
        // dropped, so a single non-empty briefing comes back alone, stripped.
        return () -> java.util.stream.Stream.of(first.get(), second.get())
                .filter(s -> s != null && !s.isBlank()).map(String::strip)
                .collect(java.util.stream.Collectors.joining("\n\n"));
    }

    /**
     * What one run of the routine does: the steps from the screen as it stands
     * to the item done (targets are selectors, exactly as in apply_many),
     * {@code ${input}} placeholders for what differs from one item to the
     * next, and the items in {@code runs}: one object of input values per
     * item, all done in the one call. The routine is kept as a macro when
     * every run went through, a tool of its own for later requests.
     */
    public record MakeRequest(
            @ToolParam(description = "A short kebab-case name for the routine, e.g. add-stock-line") String name,
            @ToolParam(description = "What one run of it does, in one line, for whoever runs it later",
                    required = false) String description,
            @ToolParam(description = "The names of the values that differ from one item to the next, "
                    + "e.g. [\"product\", \"quantity\"]") java.util.List<String> inputs,
            @ToolParam(description = "The routine for ONE item, as apply_many steps {target, capability, "
                    + "operation, args?}, with ${name} where an input's value goes (in args or in a "
                    + "target's values). Targets are selectors ({\"label\":…}, {\"text\":…}, "
                    + "{\"placeholder\":…}, with index/within as in apply_many), never sel tokens: "
                    + "the routine outlives this screen.") java.util.List<CapabilityMcpTools.ApplyStep> steps,
            @ToolParam(description = "The items: one object of input values per item, in order. "
                    + "The routine runs once for each.") java.util.List<Map<String, Object>> runs) {}

    /** The routine-making tool: keeps the routine when every run went through. */
    public ToolCallback makeCallback() {
        return FunctionToolCallback.builder("make_macro", this::make)
                .description(MAKE_DESCRIPTION)
                .inputType(MakeRequest.class).build();
    }

    static final String MAKE_DESCRIPTION = "Write a routine once and run it for many items: use this when "
            + "the goal repeats the same steps for several items (a form filled once per line of a list, "
            + "the same change to many rows), instead of spelling out every item's steps in apply_many. "
            + "Give the steps for ONE item, from the screen as it is now to the item done (e.g. open "
            + "the dialog, fill it, save), with ${input} placeholders, and in runs the values of every "
            + "item not done yet. You need not have seen the dialog: a wrong step stops the first run, "
            + "which then saves nothing, and you fix the step and call again. The routine runs for each "
            + "item in order and stops at the first run that fails; the runs before it stay done. When "
            + "every run succeeds, the routine is kept as a macro, a tool of its own for later requests. "
            + "Returns how the runs went and the screen they left.";

    /** Runs the routine once per item, keeping it when every run went through. */
    public String make(MakeRequest request) {
        // Checked here too, since make can be called without makeCallback having been offered.
        if (learned == null) {
            return "error: this application keeps no macros of yours";
        }
        if (request == null) {
            return "error: give the routine's name, steps and runs";
        }
        // A name the application already uses is refused before anything is driven, since
        // run_macro finds the application's macro first under that name.
        if (request.name() != null && scripts.exists(request.name().strip())) {
            return "error: the application already has a macro called '"
                    + request.name().strip() + "'; run it with run_macro, or name yours differently";
        }
        if (request.runs() == null || request.runs().isEmpty()) {
            return "error: give the items in runs, one object of input values per item";
        }
        Script script;
        try {
            script = toScript(request.name(), request.description(),
                    request.inputs(), request.steps(), viewPath());
        } catch (IllegalArgumentException e) {
            return "error: " + e.getMessage();
        }
        Outcome outcome = runAll(script, request.runs().stream().map(MacroTools::asText).toList(), true);
        String kept;
        if (outcome.ok()) {
            // Kept only when every run went through; a routine that stopped is never saved.
            learned.save(script);
            kept = "Kept as the macro '" + script.name()
                  + "': later requests get it as the tool " + toolName(script.name()) + ".\n";
        } else {
            // done counts the runs that went through before the one that stopped. They stay done,
            // so a retry should carry only the rest.
            kept = "Not kept, as not every run went through. Runs 1–" + outcome.done()
                    + " are done" + (outcome.done() == 0 ? " (none)" : "") + ": fix the "
                   + "routine and call make_macro again with only the runs that did not go through.\n";
        }
        return outcome.text() + kept + "The screen now:\n" + screen.screenNow();
    }

    /** Turns what the model supplied into a routine, or says what is missing. */
    static Script toScript(String name, String description,
                           java.util.List<String> inputNames,
                           java.util.List<CapabilityMcpTools.ApplyStep> routine, String where) {
        // The name is checked after stripping: lowercase letters and digits in groups joined by
        // single hyphens. "add-stock-line" passes; "Add_Line", "-a" and "a--b" fail.
        if (name == null || !name.strip().matches("[a-z0-9]+(-[a-z0-9]+)*")) {
            throw new IllegalArgumentException("name the routine in kebab-case, e.g. add-stock-line");
        }
        if (routine == null || routine.isEmpty()) {
            throw new IllegalArgumentException("give the routine's steps for one item");
        }
        java.util.List<Step> steps = new java.util.ArrayList<>();
        for (int i = 0; i < routine.size(); i++) {
            CapabilityMcpTools.ApplyStep step = routine.get(i);
            // Only a map is a selector. Anything else, such as a sel token, is refused because it
            // names a component of this screen only.
            if (!(step.target() instanceof Map<?, ?> target)) {
                throw new IllegalArgumentException("step " + (i + 1) + " targets " + step.target()
                        + ", a sel token of this screen; a macro needs a selector such as {\"label\":\"Save\"}");
            }
            if (step.capability() == null || step.operation() == null) {
                throw new IllegalArgumentException("step " + (i + 1) + " needs a capability and an operation");
            }
            Map<String, Object> selector = new java.util.LinkedHashMap<>();
            // Keys become strings, whatever type the parsed JSON gave them.
            target.forEach((k, v) -> selector.put(String.valueOf(k), v));
            // Every argument becomes text, and a null argument becomes "".
            steps.add(new Step.Apply(null, null, step.capability(), step.operation(),
                    step.args() == null ? java.util.List.of()
                            : step.args().stream()
                                    .map(a -> a == null ? "" : String.valueOf(a)).toList(),
                    null, selector));
        }
        java.util.List<Input> inputs = (inputNames == null ? java.util.List.<String>of() : inputNames)
                .stream().map(n -> new Input(n, Input.InputType.string, null, null, null, null)).toList();
        // viewOf reads back the view clause written here through MADE_ON. With description "Adds a
        // line" and view "stock", the text is "Adds a line (made on the view 'stock')"; without a
        // description only the clause remains.
        String text = (description == null ? "" : description.strip())
                + (where == null ? "" : " (made on the view '" + where + "')");
        return new Script(name.strip(), text.strip(), inputs, steps);
    }

    /**
     * Turns each input into text: null becomes "", numbers and booleans their plain form, anything
     * else its JSON. So {"qty": 3, "tags": ["a"]} becomes {"qty": "3", "tags": "[\"a\"]"}, in the
     * run's iteration order.
     */
    private static Map<String, Object> asText(Map<String, Object> run) {
        Map<String, Object> text = new java.util.LinkedHashMap<>();
        run.forEach((k, v) -> text.put(k, v == null ? "" : v instanceof String ? v
                : v instanceof Number || v instanceof Boolean ? String.valueOf(v) : JSON.valueToTree(v).toString()));
        return text;
    }

    /** The location of the user interface's active view, or null when unknown. */
    private String viewPath() {
        return viewPath(resolver);
    }

    /**
     * The location of the user interface's active view, or null when
     * unknown. A view nested in views reports its innermost view's
     * route, not the outermost's location.
     */
    public static String viewPath(DrivenUiResolver resolver) {
        try {
            // Any failure resolving the UI or its route gives null rather than an error.
            UI ui = AssistedUi.target(resolver);
            if (ui == null) {
                return null;
            }
            java.util.List<com.vaadin.flow.component.HasElement> chain =
                    ui.getInternals().getActiveRouterTargetsChain();
            // The first element of the chain is the innermost route target, and its registered
            // route URL is preferred. The location's path is used when getUrl fails.
            if (!chain.isEmpty()) {
                try {
                    return com.vaadin.flow.router.RouteConfiguration
                            .forRegistry(ui.getInternals().getRouter().getRegistry())
                            .getUrl(chain.get(0).getClass().asSubclass(Component.class));
                } catch (RuntimeException e) {
                    // Falls back to the active view location.
                }
            }
            return ui.getInternals().getActiveViewLocation().getPath();
        } catch (RuntimeException e) {
            return null;
        }
    }

     /** Wraps a callback to report the description supplied anew each time. */
    private static final class Described implements ToolCallback {

        private final ToolCallback delegate;
        private final java.util.function.Supplier<String> description;

        Described(ToolCallback delegate, java.util.function.Supplier<String> description) {
            this.delegate = delegate;
            this.description = description;
        }

        @Override
        public ToolDefinition getToolDefinition() {
            ToolDefinition fixed = delegate.getToolDefinition();
            return DefaultToolDefinition.builder().name(fixed.name())
                    .description(description.get())
                    .inputSchema(fixed.inputSchema()).build();
        }

        @Override
        public org.springframework.ai.tool.metadata.ToolMetadata getToolMetadata() {
            return delegate.getToolMetadata();
        }

        @Override
        public String call(String toolInput) {
            return delegate.call(toolInput);
        }

        @Override
        public String call(String toolInput, ToolContext toolContext) {
            return delegate.call(toolInput, toolContext);
        }
    }

    /**
     * Runs the routine once as a user would. When it fails, or when it is to
     * finish the item and leaves a dialog it opened still open, the dialogs it
     * opened are closed and a {@link Stopped} is thrown.
     */
    private void drive(Script script, Map<String, Object> inputs, boolean finishes) {
        UI ui = AssistedUi.target(resolver);
        AssistedUi.Identity user = AssistedUi.identity(resolver);
        // A one-element array, so the lambda can report how many dialogs it closed; it stays 0
        // when none were.
        int[] closed = { 0 };
        try {
            com.vaadin.draiv.driver.Driver.runIn(ui,
                    AssistedUi.actor(resolver), driver -> user.runAs(() -> {
                        // A routine runs to a saved state or stops: a dialog
                        // it leaves open holds unsaved work, and the next run
                        // would stack on top of it. Dialogs open before it
                        // are left alone.
                        Set<Dialog> before = openDialogs(ui);
                        try {
                            com.vaadin.draiv.script.ScriptRunner.run(script, inputs, driver);
                        } catch (RuntimeException e) {
                            // Dialogs this run opened are closed before the failure propagates, so
                            // the next run does not start on top of them.
                            closed[0] = closeOpenedSince(ui, before);
                            throw e;
                        }
                        if (finishes) {
                            // Closing happens before the throw, so a run that left a dialog open
                            // is reported as stopped with that dialog's work discarded.
                            int left = closeOpenedSince(ui, before);
                            if (left > 0) {
                                closed[0] = left;
                                throw new IllegalStateException("every step went through, "
                                        + "but the run left open the dialog it opened, so "
                                        + "it did not finish the item: a routine for one "
                                        + "item has to end by saving or closing what it "
                                        + "opens (e.g. click Save)");
                            }
                        }
                        return null;
                    }));
        } catch (RuntimeException e) {
            // Every failure, including one raised by the driver itself, becomes a Stopped. Its
            // count says whether the failing run's dialog was closed unsaved.
            throw new Stopped(e, closed[0]);
        }
    }

    /**
     * A routine that stopped, with the number of dialogs it had opened that
     * were closed unsaved; zero when everything it did stays done.
     */
    private static final class Stopped extends RuntimeException {

        private final int closedDialogs;

        Stopped(RuntimeException cause, int closedDialogs) {
            super(cause);
            this.closedDialogs = closedDialogs;
        }
    }

    private static Set<Dialog> openDialogs(UI ui) {
        Set<Dialog> open = java.util.Collections
                .newSetFromMap(new java.util.IdentityHashMap<>());
        descendants(ui).filter(Dialog.class::isInstance).map(Dialog.class::cast)
                .filter(Dialog::isOpened).forEach(open::add);
        return open;
    }

    /** Closes the dialogs opened since before, in reverse order. */
    private static int closeOpenedSince(UI ui, Set<Dialog> before) {
        java.util.List<Dialog> opened = new java.util.ArrayList<>(openDialogs(ui));
        // Only dialogs opened during the run are closed. The list is reversed so the ones found
        // last in the tree walk close first.
        opened.removeIf(before::contains);
        java.util.Collections.reverse(opened);
        opened.forEach(Dialog::close);
        return opened.size();
    }

    private static java.util.stream.Stream<Component> descendants(Component component) {
        // Pre-order and includes the component itself, so every direct and nested child of the UI
        // is walked.
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(component),
                component.getChildren().flatMap(MacroTools::descendants));
    }

    /** The message of the innermost cause, or its class name when it has none. */
    private static String rootMessage(Throwable thrown) {
        Throwable at = thrown;
        // The self check stops at a cause that is its own cause.
        while (at.getCause() != null && at.getCause() != at) {
            at = at.getCause();
        }
        // A cause with no message reports its simple class name, such as IllegalStateException.
        return at.getMessage() == null ? at.getClass().getSimpleName() : at.getMessage();
    }
}
