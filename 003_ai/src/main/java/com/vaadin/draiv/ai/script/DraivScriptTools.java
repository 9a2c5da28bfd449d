/*
 * Exposes saved Draiv scripts to an AI client as Spring AI tool methods backed by a ScriptStore.
 * Listing and saving both reduce a Script to a ScriptSummary through the shared summary helper,
 * while get_script and save_script share one static ObjectMapper for writing and parsing JSON.
 * Running a script loads it, then hands it to ScriptRunner inside a driver bound to the UI that
 * the DrivenUiResolver requires, and returns a fresh UI description. The assist handler arrives by
 * setter injection after construction and is resolved again on every run, so runs work with or
 * without a ScriptAssistService bean.
 */
package com.vaadin.draiv.ai.script;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.script.Input;
import com.vaadin.draiv.script.Script;
import com.vaadin.draiv.script.ScriptRunner;
import com.vaadin.draiv.script.ScriptStore;
import com.vaadin.draiv.session.DrivenUiResolver;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MCP tools that let an AI client list, read, author and run Draiv
 * automation scripts (a.k.a. macros).
 *
 * Four tools cover the full lifecycle:
 *
 *   - {@code list_scripts} surfaces what is available to compose.
 *   - {@code get_script} returns a saved script's JSON so the AI can read
 *     it before editing.
 *   - {@code save_script} persists a new revision after validating the
 *     schema and name consistency.
 *   - {@code run_script} executes a saved macro against the live UI.
 */
@Service
public class DraivScriptTools {

    /**
     * Shared by get_script for output and by save_script for parsing; INDENT_OUTPUT makes
     * get_script return multi-line JSON that is easier for the client to read and edit before
     * sending it back.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Source of truth for script names, loading and saving; every tool goes through it.
     */
    private final ScriptStore scripts;
    /**
     * Supplies the live UI each run_script call drives; it is not consulted by the list, get or
     * save tools.
     */
    private final DrivenUiResolver resolver;
    /**
     * Left non-final because it is filled by the setter after the constructor runs; if that setter
     * never runs it stays null, which runScript checks before use.
     */
    private ObjectProvider<ScriptAssistService> assistSteps;

    /**
     * Only the store and resolver are required here; the assist provider is injected separately so
     * the service can be built before any presenter exists.
     */
    public DraivScriptTools(ScriptStore scripts,
                            DrivenUiResolver resolver) {
        this.scripts = scripts;
        this.resolver = resolver;
    }

    /**
     * The presenter-backed handler for a script's assist steps, when the application has one; it
     * is looked up at run time, since the presenter's own tools may include these.
     */
    @Autowired
    void setAssistSteps(ObjectProvider<ScriptAssistService> assistSteps) {
        // Keeps the provider rather than a resolved handler, so getIfAvailable is called per run
        // and yields null when no ScriptAssistService bean exists.
        this.assistSteps = assistSteps;
    }

    @Tool(name = "list_scripts",
          description = "List stored Draiv automation scripts (a.k.a. macros) "
                        + "with their declared inputs and step counts. Call this "
                        + "before get_script or save_script when the user asks "
                        + "to see, edit, or extend a macro.")
    public List<ScriptSummary> listScripts() {
        // Each listed name triggers a full load just to read its description, inputs and step
        // count, so the work grows with the number of stored scripts.
        return scripts.list().stream()
                .map(name -> summary(scripts.load(name)))
                .toList();
    }

    /**
     * Meant as the read half of an edit cycle: the JSON returned here is what the client is
     * expected to modify and pass to save_script.
     */
    @Tool(name = "get_script",
          description = "Return the JSON for a stored Draiv automation script. "
                        + "Call this BEFORE save_script when editing an "
                        + "existing script so you can read its current shape "
                        + "and modify only what the user asked to change.")
    public String getScript(
            @ToolParam(description = "Stored script name.") String name) {
        try {
            // Serializes the loaded Script object, not the stored file text, so the output
            // reflects how Jackson writes that object.
            return JSON.writeValueAsString(scripts.load(name));
        } catch (JsonProcessingException e) {
            // Converts the checked Jackson failure into an unchecked one so the tool method
            // declares no checked exceptions; the message names the script for the client.
            throw new IllegalStateException(
                    "Could not serialize script '" + name + "': " + e.getMessage(), e);
        }
    }

    /**
     * The long description is what the AI client reads; this method itself checks only that the
     * JSON maps onto Script and that the names agree, so the rest of the schema text guides
     * authoring rather than being enforced here.
     */
    @Tool(name = "save_script",
          description = """
                        Create or update a stored Draiv automation script (macro). \
                        'name' is the file name without the .json extension; \
                        the JSON's "name" field must match. Overwrites any \
                        existing script with the same name.

                        Authoring rules — the script JSON MUST match this \
                        schema exactly:

                        {
                          "name":        "short-kebab-case-slug",
                          "description": "what the macro does, one line",
                          "inputs":      [ { "name": "<name>", "type": "string|integer|date|select", "defaultValue": "<optional>", "choices": ["<only for select>"], "allowCustomValue": false, "multi": false }, ... ],
                          "steps":       [ ...one of the step variants below... ],
                          "summary":     "optional run-completion message, may use ${reads.<name>}"
                        }

                        Input types — pick the narrowest one that fits the user's intent:
                          string  — free text (TextField).
                          integer — whole number (IntegerField).
                          date    — ISO yyyy-MM-dd (DatePicker).
                          select  — constrained list of values from the "choices" array.
                                    Renders a Select by default. Set "allowCustomValue": true to
                                    also let the user type a value not in the list (ComboBox).
                                    Set "multi": true for multi-select (MultiSelectComboBox); the
                                    substituted value becomes a comma-joined string.
                                    Use select WHENEVER the user spelled out the allowed values
                                    (e.g. "type can be haiku, poem, or plain message") — do not
                                    fall back to a string input in that case.

                        Step variants (the "op" field selects one):
                          { "op": "navigate", "to": "<route, empty string for root>" }
                          { "op": "set",      "id": "<componentId, optional>", "label": "<visibleLabel, optional>", "value": "<string template>" }
                          { "op": "click",    "id": "<componentId, optional>", "label": "<visibleCaption, optional>" }
                          { "op": "read",     "name": "<readName>", "id": "<componentId, optional>", "label": "<visibleLabel, optional>" }
                          { "op": "assist",   "goal": "<bounded natural-language task for the AI to fulfil at run time>" }
                          { "op": "apply",    "id": "<componentId, optional>", "label": "<visibleCaption, optional>", "capability": "<capability key>", "operation": "<operation name>", "args": [ "<string template>", ... ], "name": "<optional capture name, feeds ${reads.<name>}>" }

                        'apply' is the generic escape hatch: set/click/read are \
                        sugar over it (settable/set, activatable/activate, \
                        readable/value). Use 'apply' to reach any other \
                        capability — e.g. submittable/submit to send a \
                        MessageInput, selectable/selectByContent to pick a Grid \
                        row. Discover the exact capability key and operation \
                        name for a component with the list_capabilities and \
                        inspect tools before authoring an 'apply' step.

                        Placeholder rules — inside any string field on a step \
                        you can write ${name} to substitute an input value. \
                        The step-level placeholder regex is ${[A-Za-z0-9_-]+}; \
                        dots, parens, and method calls (e.g. ${today.plusDays(7)}) \
                        DO NOT WORK and will be left literal. There is no built-in \
                        'today' value.

                        Summary placeholders — the script's optional "summary" \
                        field is rendered after a run completes. It supports \
                        ${name} for any declared input, ${reads.<name>} for values \
                        captured by 'read' steps, and ${changes.<label>} / \
                        ${changes.<label>.after} for any field a 'set' step \
                        changed (label is the visible label, e.g. \
                        ${changes.Priority.after}). Unresolved placeholders render \
                        literal, so it's safe to be expressive.

                        When a value depends on logic the placeholder syntax \
                        can't express (date arithmetic like "due in one week", \
                        "next Monday", conditional selections, anything beyond \
                        a flat substitution), use an "assist" step BEFORE the \
                        consumer step and phrase the goal as a UI-level \
                        instruction. Example for "due in one week":
                          { "op": "assist", "goal": "Set the 'Due date' field to seven days from today (ISO yyyy-MM-dd)." }
                        The assist step delegates that step's UI work to the AI \
                        at run time; control returns to the deterministic step \
                        list afterwards.

                        Worked example — a macro that adds a task due in a week \
                        with High priority and optional notes:
                        {
                          "name":        "add-task-week-high",
                          "description": "Add a new task due in 7 days with High priority.",
                          "inputs":      [
                            { "name": "description", "type": "string" },
                            { "name": "notes",       "type": "string", "defaultValue": "" }
                          ],
                          "steps": [
                            { "op": "navigate", "to": "tasks" },
                            { "op": "set",   "label": "Task description", "value": "${description}" },
                            { "op": "click", "label": "Create" },
                            { "op": "assist", "goal": "Set the 'Task due date' field on the details panel to seven days from today (ISO yyyy-MM-dd)." },
                            { "op": "set",   "label": "Priority", "value": "High" },
                            { "op": "set",   "label": "Notes",    "value": "${notes}" },
                            { "op": "click", "label": "Save details" }
                          ],
                          "summary": "Task '${description}' added."
                        }

                        Returns a summary of the saved script. Errors out \
                        (and does not persist) if the JSON does not parse or \
                        'name' doesn't match.
                        """)
    public ScriptSummary saveScript(
            @ToolParam(description = "Script file name (no .json suffix). Must match the JSON's 'name' field.") String name,
            @ToolParam(description = "Raw script JSON matching the schema in this tool's description.") String json) {
        // Parsing happens first so nothing reaches the store when the JSON is malformed.
        Script parsed;
        try {
            // JacksonException covers both syntax errors and mapping errors such as a wrong field
            // type, so both surface as the same invalid-argument message.
            parsed = JSON.readValue(json, Script.class);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Invalid script JSON: " + e.getMessage(), e);
        }
        // Keeps the file name and the embedded name in step: for example, name "add-task" with a
        // JSON name of "addTask" is rejected, and a JSON without a name field yields null there,
        // which also fails the comparison.
        if (!name.equals(parsed.name())) {
            throw new IllegalArgumentException(
                    "Script name in JSON ('" + parsed.name()
                    + "') does not match the name argument ('" + name + "')");
        }
        // Reached only after both checks pass; the store is written with the parsed object, so the
        // saved form is Jackson's view of it rather than the raw input string.
        scripts.save(parsed);
        // Summarizes the in-memory object just saved instead of reloading from the store.
        return summary(parsed);
    }

    /**
     * Intended for named, saved macros; ad-hoc driving goes through the separate navigate,
     * set_value and click tools.
     */
    @Tool(name = "run_script",
          description = "Run a stored Draiv automation script against the "
                        + "live Vaadin UI. Use this when the user asks you to "
                        + "execute a known macro by name. Returns the "
                        + "post-run describe_ui snapshot. For ad-hoc UI "
                        + "driving without a saved macro, use "
                        + "navigate/set_value/click directly.")
    public RunResult runScript(
            @ToolParam(description = "Stored script name (no .json).") String name,
            @ToolParam(description = "Script input arguments as an object keyed by input name. "
                                     + "Omit for scripts with no inputs.",
                    required = false) Map<String, Object> args) {
        // Loaded before a driver is obtained, so resolving the script by name happens outside the
        // UI context.
        Script script = scripts.load(name);
        // The args parameter is optional, so a missing object arrives as null; replacing it with
        // an empty map gives ScriptRunner a non-null map for scripts with no inputs.
        Map<String, Object> safeArgs = args == null ? Map.of() : args;
        return withLiveDriver(driver -> {
            // The handler passed is null when the setter never ran or no ScriptAssistService bean
            // is available.
            ScriptRunner.run(script, safeArgs, driver, assistSteps == null ? null : assistSteps.getIfAvailable());
            // Status is always "ok" when run returns normally; any exception from the run
            // propagates instead. The snapshot is taken with the same driver after all steps, so
            // it shows the UI as the script left it.
            return new RunResult("ok", driver.describe());
        });
    }

    private <T> T withLiveDriver(Function<Driver, T> action) {
        // The resolver chooses which UI to drive; Driver.runIn gives the action a driver for it
        // and returns the action's result unchanged.
        return Driver.runIn(resolver.require(), action);
    }

    private static ScriptSummary summary(Script script) {
        // stepCount is the size of the steps list, so a script with an empty steps array reports
        // 0.
        return new ScriptSummary(
                script.name(), script.description(),
                script.inputs(), script.steps().size());
    }

    /**
     * Returned by both list_scripts and save_script; inputs are passed through as the Script holds
     * them.
     */
    public record ScriptSummary(
            String name, String description, List<Input> inputs, int stepCount) {
    }

    /**
     * Carries the run status and the post-run UI description from driver.describe.
     */
    public record RunResult(String status, String description) {
    }
}
