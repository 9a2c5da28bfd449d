/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.snapshot),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.snapshot;

import com.vaadin.flow.component.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/** The registered {@link DescriptionContributor}s, consulted in order. */
public final class DescriptionContributors {

    private static volatile DescriptionContributors global;

    private final List<DescriptionContributor> contributors;

    private DescriptionContributors(List<DescriptionContributor> contributors) {
        this.contributors = List.copyOf(contributors);
    }

    /** The contributors listed in {@code META-INF/services}, loaded once. */
    public static DescriptionContributors global() {
        if (global == null) {
            synchronized (DescriptionContributors.class) {
                if (global == null) {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    List<DescriptionContributor> found = new ArrayList<>();
                    ServiceLoader.load(DescriptionContributor.class,
                            loader != null ? loader : DescriptionContributors.class.getClassLoader())
                            .forEach(found::add);
                    global = new DescriptionContributors(found);
                }
            }
        }
        return global;
    }

    /** Whether any contributor that supports {@code component} hides it. */
    public boolean hides(Component component) {
        return contributors.stream().anyMatch(c -> c.hides(component));
    }

    /** Whether any contributor that supports {@code component} describes its content itself. */
    public boolean opaque(Component component) {
        return contributors.stream().anyMatch(c -> c.supports(component) && c.opaque(component));
    }

    /** The fragments of every supporting contributor, in order. */
    public List<String> describe(Component component, DescribeOptions options) {
        List<String> fragments = new ArrayList<>();
        for (DescriptionContributor contributor : contributors) {
            if (contributor.supports(component)) {
                contributor.contribute(component, fragments::add, options);
            }
        }
        return fragments;
    }
}
