/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.component.query),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.component.query;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.function.SerializablePredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Selector factories.
 *
 * <p>A ref names a component by its path from the top-most ancestor below the UI: segments joined
 * by {@code " > "}, each {@code Type(label:'name')} when the component has a name (label,
 * accessible name or button text) or {@code Type[i]} with its index among same-type siblings
 * otherwise; {@code "#id"} when the component has an id. A segment without an index is read as
 * index 0.
 */
public final class By {

    private By() {
    }

    /** The component whose ref is {@code ref} (as given by {@link #refOf}), or whose id is {@code "#id"}. */
    public static Selector ref(String ref) {
        String wanted = normalize(ref);
        if (ref.startsWith("#")) {
            String id = ref.substring(1);
            return of(ref, c -> id.equals(c.getId().orElse(null)));
        }
        return of(ref, c -> wanted.equals(normalize(pathOf(c))));
    }

    /** A selector for {@code component} whose {@link Selector#describe()} is its ref. */
    public static Selector refOf(Component component) {
        return ref(refString(component));
    }

    /** Matches the visible label, accessible label, placeholder or button caption, exactly. */
    public static Selector caption(String caption) {
        return of("caption '" + caption + "'", c -> Captions.matches(c, caption));
    }

    public static Selector id(String id) {
        return of("#" + id, c -> id.equals(c.getId().orElse(null)));
    }

    public static Selector type(Class<? extends Component> type) {
        return of("type " + type.getSimpleName(), type::isInstance);
    }

    /** The component's own text equals {@code text}. */
    public static Selector text(String text) {
        return of("text '" + text + "'", c -> text.equals(Captions.text(c)));
    }

    static Selector of(String description, SerializablePredicate<Component> test) {
        return new Simple(description, test);
    }

    private static String refString(Component component) {
        return component.getId().map(id -> "#" + id).orElseGet(() -> pathOf(component));
    }

    private static String pathOf(Component component) {
        List<String> segments = new ArrayList<>();
        for (Component c = component; c != null && !(c instanceof UI); c = c.getParent().orElse(null)) {
            segments.add(segment(c));
        }
        Collections.reverse(segments);
        return String.join(" > ", segments);
    }

    private static String segment(Component c) {
        String type = Captions.typeName(c);
        String name = Captions.name(c);
        List<Component> siblings = c.getParent().map(p -> ComponentReach.children(p).toList()).orElse(List.of(c));
        int same = 0;
        for (Component sibling : siblings) {
            if (sibling == c) {
                break;
            }
            if (sibling.getClass() == c.getClass() && Objects.equals(name, Captions.name(sibling))) {
                same++;
            }
        }
        if (name == null) {
            return type + "[" + same + "]";
        }
        String keyed = type + "(label:'" + name.replace("\\", "\\\\").replace("'", "\\'") + "')";
        return same == 0 ? keyed : keyed + "[" + same + "]";
    }

    /** Drops the implicit {@code [0]} at the end of a segment, so both spellings compare equal. */
    private static String normalize(String ref) {
        return ref.strip().replaceAll("\\[0\\](?= > |$)", "");
    }

    private record Simple(String description, SerializablePredicate<Component> predicate) implements Selector {

        @Override
        public boolean test(Component component) {
            return predicate.test(component);
        }

        @Override
        public String describe() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
