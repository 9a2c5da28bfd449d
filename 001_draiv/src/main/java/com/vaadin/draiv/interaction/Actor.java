package com.vaadin.draiv.interaction;

import java.util.UUID;

/**
 * Who/what is driving a UI mutation. Recorded on every {@link Interaction}.
 *
 * <p>{@link #runId()} groups all interactions from a single MacroJob run.
 */
public sealed interface Actor {
    /** Run identifier — same string for every interaction in one MacroJob run. */
    String runId();

    /** Short display name. */
    String label();

    /** Default actor for user-driven events (UI listeners). */
    static Actor user() { return User.INSTANCE; }

    /** Wrap a MacroJob run. {@code name} typically the script reference. */
    static Actor script(String runId, String name) { return new Script(runId, name); }

    /** Wrap an AI chat session. {@code model} is the LLM id being driven. */
    static Actor ai(String sessionId, String model) { return new Ai(sessionId, model); }

    /** Generic non-user, non-script, non-AI origin. */
    static Actor system() { return SystemActor.INSTANCE; }

    /** Generate a fresh runId for a new macro run. */
    static String newRunId() { return UUID.randomUUID().toString(); }

    /**
     * User and SystemActor return fixed runIds ("user", "system"). forRun therefore groups all
     * user events together, and all system events together, rather than by session.
     */
    record User() implements Actor {
        static final User INSTANCE = new User();
        @Override public String runId() { return "user"; }
        @Override public String label() { return "User"; }
    }

    /**
     * runId is the grouping key for InteractionLog.forRun, so a blank one is rejected. A null name
     * becomes "" so label() never dereferences null.
     */
    record Script(String runId, String name) implements Actor {
        public Script {
            if (runId == null || runId.isBlank()) {
                throw new IllegalArgumentException("Script actor runId required");
            }
            if (name == null) name = "";
        }
        /**
         * Example: name "import" gives "Script:import", and a blank name gives "Script".
         */
        @Override public String label() { return name.isBlank() ? "Script" : "Script:" + name; }
    }

    /**
     * The session id doubles as runId, so every interaction from one chat session groups as a
     * single run.
     */
    record Ai(String sessionId, String model) implements Actor {
        public Ai {
            if (sessionId == null || sessionId.isBlank()) {
                throw new IllegalArgumentException("AI actor sessionId required");
            }
            if (model == null) model = "";
        }
        @Override public String runId() { return sessionId; }
        @Override public String label() { return model.isBlank() ? "AI" : "AI:" + model; }
    }

    record SystemActor() implements Actor {
        static final SystemActor INSTANCE = new SystemActor();
        @Override public String runId() { return "system"; }
        @Override public String label() { return "System"; }
    }
}
