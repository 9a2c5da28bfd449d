/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.snapshot),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.snapshot;

/**
 * How much a description shows.
 *
 * @param maxDepth levels to show, {@code 1} being the node alone; {@code null} for no limit
 * @param verbose  whether a component adds its detail, such as a grid's loaded rows
 */
public record DescribeOptions(Integer maxDepth, boolean verbose) {

    /** No depth limit, not verbose. */
    public static DescribeOptions summary() {
        return new DescribeOptions(null, false);
    }

    /** No depth limit, verbose. */
    public static DescribeOptions detailed() {
        return new DescribeOptions(null, true);
    }
}
