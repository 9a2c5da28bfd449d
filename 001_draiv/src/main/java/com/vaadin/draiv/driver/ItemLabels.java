package com.vaadin.draiv.driver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;


/**
 * Resolve an {@link ItemLabelGenerator} for a given component when the component exposes one through
 * a public {@code getItemLabelGenerator()} method. The generator is fetched reflectively,
 * defensively. A missing or non-conforming method yields {@link String#valueOf} as a fallback so
 * callers never receive a null generator.
 */
final class ItemLabels {

    private ItemLabels() {}

    @SuppressWarnings({"rawtypes", "unchecked"})
    static ItemLabelGenerator<Object> generatorFor(Component component) {
        try {
            // getMethod finds only public methods, inherited ones included.
            Object generator =
                    component.getClass().getMethod("getItemLabelGenerator").invoke(component);
            // A null result, or one of another type, falls through to the default.
            if (generator instanceof ItemLabelGenerator<?> ilg) {
                return (ItemLabelGenerator<Object>) ilg;
            }
        } catch (ReflectiveOperationException | RuntimeException ignore) {
            // Fall through — String::valueOf is the safe default.
        }
        return String::valueOf;
    }
}
