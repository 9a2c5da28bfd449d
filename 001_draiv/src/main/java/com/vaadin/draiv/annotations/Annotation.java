package com.vaadin.draiv.annotations;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;

/**
 * One design annotation. {@code id} is set by the store on save when absent.
 * {@code viewPath} is the router path of the view the annotation belongs to.
 * <p>
 * {@code @JsonInclude(NON_NULL)} keeps absent fields out of the file.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Annotation(
        String id,
        String text,
        String viewPath,
        Instant createdAt,
        Instant updatedAt,
        List<Selection> selections) {

    /**
     * Returns an empty immutable list when selections is null, which happens when the key is
     * absent from the file, so callers can iterate without a null check.
     */
    public List<Selection> selectionsOrEmpty() {
        return selections == null ? List.of() : selections;
    }

    /**
     * One selected element: the component, its tree path, the view class
     * ({@code source}) and a path relative to that view ({@code anchor}).
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Selection(
            String component,
            String treePath,
            String source,
            String anchor) {
    }
}
