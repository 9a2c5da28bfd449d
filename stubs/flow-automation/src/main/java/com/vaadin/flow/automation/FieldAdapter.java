/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.query.Captions;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.data.selection.MultiSelect;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A value field: settable and readable, recordable; an option component is also selectable and
 * indexable. Writes arrive as client edits (see {@link ClientActs}).
 */
class FieldAdapter implements Settable, Readable, Recordable {

    private static final Map<Class<?>, Class<?>> VALUE_TYPES = Map.of(
            NumberField.class, Double.class, IntegerField.class, Integer.class,
            BigDecimalField.class, BigDecimal.class, DatePicker.class, LocalDate.class,
            TimePicker.class, LocalTime.class, DateTimePicker.class, LocalDateTime.class,
            Checkbox.class, Boolean.class);

    final Component component;
    final HasValue<?, Object> field;

    @SuppressWarnings("unchecked")
    FieldAdapter(Component component) {
        this.component = component;
        this.field = (HasValue<?, Object>) component;
    }

    @Override
    public void set(Object value) {
        requireWritable();
        ClientActs.setValue(component, coerce(value));
    }

    void requireWritable() {
        if (field.isReadOnly()) {
            throw new IllegalStateException(Captions.typeName(component) + " is read-only");
        }
        if (!component.getElement().isEnabled()) {
            throw new IllegalStateException(Captions.typeName(component) + " is disabled");
        }
    }

    /** {@code value} as the field's value type: typed values pass through, text is parsed. */
    Object coerce(Object value) {
        Class<?> type = valueType();
        if (value == null || type.isInstance(value)) {
            return value == null ? field.getEmptyValue() : value;
        }
        String text = value.toString().strip();
        if (text.isEmpty() && type != String.class) {
            return field.getEmptyValue();
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Double.class) {
            return value instanceof Number n ? n.doubleValue() : Double.valueOf(text);
        }
        if (type == Integer.class) {
            return value instanceof Number n ? n.intValue() : Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == LocalDate.class) {
            return LocalDate.parse(text);
        }
        if (type == LocalTime.class) {
            return LocalTime.parse(text);
        }
        if (type == LocalDateTime.class) {
            return LocalDateTime.parse(text);
        }
        if (type == Boolean.class) {
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Expected true or false, got '" + text + "'");
            }
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException("Cannot set a " + type.getSimpleName() + " from '" + text + "'");
    }

    private Class<?> valueType() {
        for (Map.Entry<Class<?>, Class<?>> known : VALUE_TYPES.entrySet()) {
            if (known.getKey().isInstance(component)) {
                return known.getValue();
            }
        }
        Object sample = field.getValue() != null ? field.getValue() : field.getEmptyValue();
        return sample != null ? sample.getClass() : String.class;
    }

    @Override
    public Object value() {
        return field.getValue();
    }

    @Override
    public List<?> values() {
        Object value = field.getValue();
        if (value instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public List<String> options(String filter, int offset, int limit) {
        return List.of();
    }

    /** The value as replayable text: ISO dates, numbers and booleans as their text. */
    String text(Object value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public void record(RecordingSession session) {
        session.track(field.addValueChangeListener(e -> {
            if (e.isFromClient()) {
                session.record(new RecordedCall(component, "settable", "set", List.of(text(e.getValue()))));
            }
        }));
    }

    /** An option component: values are items, written and recorded by their labels. */
    static final class Options extends FieldAdapter implements Selectable, Indexable {

        Options(Component component) {
            super(component);
        }

        @Override
        public boolean multiSelect() {
            return component instanceof MultiSelect<?, ?>;
        }

        @Override
        public boolean compositeContent() {
            return false;
        }

        @Override
        Object coerce(Object value) {
            if (value == null || value.toString().isBlank() && !(value instanceof Collection<?>)) {
                return field.getEmptyValue();
            }
            List<Object> items = Items.of(component);
            if (!multiSelect()) {
                return items.contains(value) ? value : Items.byLabel(component, value.toString());
            }
            // Several labels arrive as a collection or as one comma-separated text.
            Collection<?> values = value instanceof Collection<?> c ? c
                    : items.contains(value) || Items.labels(component).contains(value.toString()) ? List.of(value)
                    : List.of(value.toString().split(","));
            Set<Object> chosen = new LinkedHashSet<>();
            for (Object v : values) {
                chosen.add(items.contains(v) ? v : Items.byLabel(component, v.toString().strip()));
            }
            return chosen;
        }

        @Override
        public void selectByContent(String content) {
            pick(Items.byLabel(component, content));
        }

        @Override
        public void selectByContentMatching(String text) {
            pick(Items.matching(component, text));
        }

        @Override
        public void selectByIndex(int index) {
            pick(Items.atIndex(component, index));
        }

        /** Selects {@code item}: the value of a single-select, added to a multi-select's selection. */
        private void pick(Object item) {
            requireWritable();
            if (multiSelect()) {
                Set<Object> selection = new LinkedHashSet<>((Collection<?>) field.getValue());
                selection.add(item);
                ClientActs.setValue(component, selection);
            } else {
                ClientActs.setValue(component, item);
            }
        }

        @Override
        public List<String> options(String filter, int offset, int limit) {
            return Items.page(Items.labels(component), filter, offset, limit);
        }

        @Override
        String text(Object value) {
            if (value instanceof Collection<?> values) {
                return values.stream().map(v -> Items.label(component, v)).collect(Collectors.joining(", "));
            }
            return value == null ? "" : Items.label(component, value);
        }
    }
}
