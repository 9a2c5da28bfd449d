/*
 * Checks that InputTypeInference.forComponent turns a Vaadin input component into a FieldMeta
 * carrying an inferred input type, a name built from the component's label, and choices taken from
 * its items. Text, integer and date components map to matching types, while Select and ComboBox
 * map to select only when they hold items. Components without a mapped type, or selects with no
 * items, fall back to string with null choices.
 */
package com.vaadin.draiv.script;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;

class InputTypeInferenceTest {

    @Test
    void text_field_infers_string_with_slugged_name() {
        final FieldMeta meta = InputTypeInference.forComponent(new TextField("Task description"));
        assertThat(meta.inferredType()).isEqualTo(Input.InputType.string);
        // The two-word label "Task description" becomes camelCase: the first word is lowercased
        // and the next is capitalized, with the space dropped.
        assertThat(meta.suggestedName()).isEqualTo("taskDescription");
        assertThat(meta.choices()).isNull();
    }

    @Test
    void integer_field_infers_integer() {
        assertThat(InputTypeInference.forComponent(new IntegerField("Count")).inferredType())
                .isEqualTo(Input.InputType.integer);
    }

    @Test
    void date_picker_infers_date_with_slugged_name() {
        final FieldMeta meta = InputTypeInference.forComponent(new DatePicker("Due date"));
        assertThat(meta.inferredType()).isEqualTo(Input.InputType.date);
        assertThat(meta.suggestedName()).isEqualTo("dueDate");
    }

    @Test
    void select_with_items_infers_select_with_choices() {
        final Select<String> select = new Select<>();
        select.setLabel("Priority");
        select.setItems("Low", "High");
        final FieldMeta meta = InputTypeInference.forComponent(select);
        assertThat(meta.inferredType()).isEqualTo(Input.InputType.select);
        // containsExactly also asserts order, so choices must keep the order the items were given
        // in.
        assertThat(meta.choices()).containsExactly("Low", "High");
        assertThat(meta.suggestedName()).isEqualTo("priority");
    }

    @Test
    void combo_box_with_items_infers_select_with_choices() {
        final ComboBox<String> comboBox = new ComboBox<>("Assignee");
        comboBox.setItems("Ann", "Bob");
        final FieldMeta meta = InputTypeInference.forComponent(comboBox);
        assertThat(meta.inferredType()).isEqualTo(Input.InputType.select);
        // ComboBox is expected to infer select with choices the same way Select does.
        assertThat(meta.choices()).containsExactly("Ann", "Bob");
    }

    @Test
    void select_without_items_falls_back_to_string() {
        assertThat(InputTypeInference.forComponent(new Select<>()).inferredType())
                .isEqualTo(Input.InputType.string);
    }

    @Test
    void select_without_items_has_null_choices() {
        // No label is set here, so only the type and null choices are asserted, not the name.
        final FieldMeta meta = InputTypeInference.forComponent(new Select<>());
        assertThat(meta.inferredType()).isEqualTo(Input.InputType.string);
        assertThat(meta.choices()).isNull();
    }

    @Test
    void checkbox_falls_back_to_string() {
        // A boolean component has no mapping of its own and still yields string.
        assertThat(InputTypeInference.forComponent(new Checkbox("Done")).inferredType())
                .isEqualTo(Input.InputType.string);
    }
}
