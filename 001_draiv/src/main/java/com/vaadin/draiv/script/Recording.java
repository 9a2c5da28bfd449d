package com.vaadin.draiv.script;

import java.util.List;
import java.util.Map;

/**
 * The flat output of one recording: the ordered {@link #steps} plus the UI facts captured at
 * record-time ({@link #fieldMeta}) for the field-like steps. The {@link Recorder} resets itself on
 * the next {@code start()}, and each stop hands back a copied snapshot.
 *
 * @param steps the recorded steps, in order
 * @param fieldMeta per field-like step ({@code set}), keyed by {@link #keyOf(String, String)}
 */
public record Recording(List<Step> steps, Map<String, FieldMeta> fieldMeta) {

    /** The {@link #fieldMeta} key for a step's selector: stable {@code id}, else {@code "label:" + label}. */
    public static String keyOf(String id, String label) {
        // A blank id falls back to the label key, e.g. id "email" → "email", while no id with
        // label "Email" → "label:Email". A null label gives "label:null".
        return (id != null && !id.isBlank()) ? id : "label:" + label;
    }
}
