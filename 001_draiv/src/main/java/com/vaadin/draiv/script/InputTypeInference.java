package com.vaadin.draiv.script;

import com.vaadin.draiv.driver.SelectorBuilder;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Turns a recorded field-like {@link Component} into a {@link FieldMeta}: the inferred
 * {@link Input.InputType}, a {@code select}'s choices, and a camelCase name suggestion, from only
 * the component class, its choices, and its label or stable selector.
 */
public final class InputTypeInference {

    private InputTypeInference() {}

    /** Computes the {@link FieldMeta} for a recorded field-like component. */
    public static FieldMeta forComponent(Component component) {
        List<String> choices = null;
        Input.InputType type;
        // NumberField also maps to integer, because InputType has no decimal kind.
        if (component instanceof IntegerField || component instanceof NumberField) {
            type = Input.InputType.integer;
        } else if (component instanceof DatePicker) {
            type = Input.InputType.date;
        } else if (component instanceof Select || component instanceof ComboBox) {
            choices = choicesOf(component);
            // A Select or ComboBox whose items can't be listed, or which has none, falls back to
            // string. This way a select type always comes with a non-empty choice list, which the
            // Input constructor demands.
            type = (choices == null || choices.isEmpty()) ? Input.InputType.string : Input.InputType.select;
        } else {
            // String/Text/TextArea/PasswordField/EmailField and unknown → string, no choices.
            type = Input.InputType.string;
        }
        // Choices are kept only for select; any other type carries null choices.
        return new FieldMeta(type, type == Input.InputType.select ? choices : null, suggestName(component));
    }

    private static List<String> choicesOf(Component component) {
        // getListDataView throws IllegalStateException when the component isn't backed by an
        // in-memory item list. The catch below turns that into "no choices".
        try {
            if (component instanceof Select<?>) {
                @SuppressWarnings("unchecked")
                Select<Object> select = (Select<Object>) component;
                return mapItems(select.getListDataView().getItems(), select.getItemLabelGenerator());
            }
            if (component instanceof ComboBox<?>) {
                @SuppressWarnings("unchecked")
                ComboBox<Object> combo = (ComboBox<Object>) component;
                return mapItems(combo.getListDataView().getItems(), combo.getItemLabelGenerator());
            }
        } catch (IllegalStateException ignored) {
            // Items not directly accessible → no choices; caller falls back to string.
        }
        return null;
    }

    private static List<String> mapItems(Stream<?> items, ItemLabelGenerator<Object> generator) {
        // Without a label generator each item is shown through String.valueOf, so a null item
        // becomes the text "null".
        return items.map(item -> generator != null ? generator.apply(item) : String.valueOf(item)).toList();
    }

    private static String suggestName(Component component) {
        // Label wins; else the stable selector/id; else "value".
        String labelBase = null;
        // A blank label counts as no label, so the search goes on to the selector.
        if (component instanceof HasLabel hasLabel && hasLabel.getLabel() != null && !hasLabel.getLabel().isBlank()) {
            labelBase = hasLabel.getLabel();
        }
        String labelSlug = slug(labelBase);
        if (!labelSlug.isEmpty()) return labelSlug;
        // Within the stable selector, its label wins over its id.
        String selectorBase = SelectorBuilder.stableSelectorFor(component)
                .map(built -> built.label() != null ? built.label() : built.id())
                .orElse(null);
        String selectorSlug = slug(selectorBase);
        // "value" is the final fallback, so the suggestion is never empty.
        return selectorSlug.isEmpty() ? "value" : selectorSlug;
    }

    /** Slugifies a label/id into a camelCase identifier, or {@code ""} when nothing survives. */
    static String slug(String label) {
        if (label == null) return "";
        // Locale.ROOT keeps lowercasing independent of the server locale. Anything outside a-z and
        // 0-9 splits words, e.g. "First name (opt.)" → "firstNameOpt". Non-ASCII letters also
        // split, so "Straße" → "straE".
        String[] words = label.trim().toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            // A leading separator makes split return an empty first word, which must not set the
            // camelCase start.
            if (word.isEmpty()) continue;
            if (out.length() == 0) {
                out.append(word);
            } else {
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }
}
