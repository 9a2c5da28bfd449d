/*
 * Holds one recorded UI change: when it happened, who drove it, in which view, its kind, the
 * target, optional before and after values and a note. The record's constructor fills defaults and
 * rejects a missing kind, and the fluent Builder feeds the same constructor, so both paths follow
 * the same rules.
 */
package com.vaadin.draiv.interaction;

import java.time.Instant;

/**
 * One UI mutation. The unit of record for {@link InteractionLog}.
 */
public record Interaction(
        Instant timestamp,
        Actor actor,
        String view,
        InteractionKind kind,
        String target,
        Object before,
        Object after,
        String note
) {

    /**
     * A null timestamp becomes the moment of construction and a null actor becomes the system
     * actor, so only kind must be supplied.
     */
    public Interaction {
        if (timestamp == null) timestamp = Instant.now();
        if (kind == null) throw new IllegalArgumentException("kind required");
        if (actor == null) actor = Actor.system();
    }

    /** Convenience builder; only {@code kind} is required. */
    public static Builder of(InteractionKind kind) { return new Builder().kind(kind); }

    /**
     * Unset builder fields stay null and reach the constructor's defaults.
     */
    public static final class Builder {
        private Instant timestamp;
        private Actor actor;
        private String view;
        private InteractionKind kind;
        private String target;
        private Object before;
        private Object after;
        private String note;

        public Builder at(Instant ts) { this.timestamp = ts; return this; }
        public Builder by(Actor a) { this.actor = a; return this; }
        public Builder in(String v) { this.view = v; return this; }
        public Builder kind(InteractionKind k) { this.kind = k; return this; }
        public Builder target(String t) { this.target = t; return this; }
        public Builder before(Object b) { this.before = b; return this; }
        public Builder after(Object a) { this.after = a; return this; }
        public Builder note(String n) { this.note = n; return this; }

        /**
         * Throws IllegalArgumentException if kind was reset to null through kind(null).
         */
        public Interaction build() {
            return new Interaction(timestamp, actor, view, kind, target, before, after, note);
        }
    }
}
