/*
 * Exercises both directions of SugarTable. toStep turns a built selector plus a capability,
 * operation and args into a Step; desugar turns a Step into an Invocation. In these tests
 * settable.set maps to Set and activatable.activate maps to Click, while the selectable pair
 * becomes a generic Apply. Desugaring also maps Read to readable.value and passes Apply through
 * with its fields intact. The last test chains toStep and desugar to show that a Set row comes
 * back as the same capability, operation and args.
 */
package com.vaadin.draiv.script;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.draiv.driver.SelectorBuilder;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SugarTableTest {

    @Test
    void inverse_maps_settable_set_to_Step_Set() {
        Step s = SugarTable.toStep(SelectorBuilder.Built.byLabel("Task description"), "settable", "set",
                List.of("Buy bread"));
        assertThat(s).isInstanceOfSatisfying(Step.Set.class, set -> {
            assertThat(set.label()).isEqualTo("Task description");
            assertThat(set.value()).isEqualTo("Buy bread");
        });
    }

    @Test
    void inverse_maps_settable_set_null_to_Step_Set_with_null_value() {
        // Collections.singletonList is used because List.of rejects null elements; the single null
        // arg must end up as a null Set value.
        Step s = SugarTable.toStep(SelectorBuilder.Built.byLabel("F"), "settable", "set",
                Collections.singletonList(null));
        assertThat(s).isInstanceOfSatisfying(Step.Set.class, set -> assertThat(set.value()).isNull());
    }

    @Test
    void inverse_maps_activatable_activate_to_Step_Click() {
        // Click keeps only the label, and the empty args list has nothing for it to carry.
        Step s = SugarTable.toStep(SelectorBuilder.Built.byLabel("Create"), "activatable", "activate",
                List.of());
        assertThat(s).isInstanceOfSatisfying(Step.Click.class,
                c -> assertThat(c.label()).isEqualTo("Create"));
    }

    @Test
    void inverse_maps_other_capabilities_to_Step_Apply() {
        // selectable has no sugar form, so label, capability, operation and args are kept as given
        // and no capture name is set.
        Step s = SugarTable.toStep(SelectorBuilder.Built.byLabel("Tasks"), "selectable",
                "selectByContentMatching", List.of("Bravo"));
        assertThat(s).isInstanceOfSatisfying(Step.Apply.class, a -> {
            assertThat(a.label()).isEqualTo("Tasks");
            assertThat(a.capability()).isEqualTo("selectable");
            assertThat(a.operation()).isEqualTo("selectByContentMatching");
            assertThat(a.args()).containsExactly("Bravo");
            assertThat(a.name()).isNull();
        });
    }

    @Test
    void forward_desugars_sugar_and_apply_steps() {
        // Set → settable.set
        assertThat(SugarTable.desugar(new Step.Set("id1", null, "v"))).satisfies(inv -> {
            assertThat(inv.capability()).isEqualTo("settable");
            assertThat(inv.operation()).isEqualTo("set");
            assertThat(inv.args()).containsExactly("v");
        });
        // Click → activatable.activate
        assertThat(SugarTable.desugar(new Step.Click(null, "Create")).operation()).isEqualTo("activate");
        // Read → readable.value, captured under the step's name
        assertThat(SugarTable.desugar(new Step.Read("out", null, "Total"))).satisfies(inv -> {
            assertThat(inv.capability()).isEqualTo("readable");
            assertThat(inv.operation()).isEqualTo("value");
            assertThat(inv.captureName()).isEqualTo("out");
        });
        // Apply → passed through unchanged
        assertThat(SugarTable.desugar(new Step.Apply("id", "lbl", "selectable", "selectByContentMatching",
                List.of("Bravo"), null))).satisfies(inv -> {
            assertThat(inv.capability()).isEqualTo("selectable");
            assertThat(inv.operation()).isEqualTo("selectByContentMatching");
            assertThat(inv.args()).containsExactly("Bravo");
            assertThat(inv.captureName()).isNull();
        });
    }

    @Test
    void toStep_then_desugar_round_trips_for_sugar_rows() {
        // This builds by id rather than by label, so the round trip also covers the id selector
        // kind.
        Step set = SugarTable.toStep(SelectorBuilder.Built.byId("f"), "settable", "set", List.of("x"));
        SugarTable.Invocation inv = SugarTable.desugar(set);
        assertThat(inv.capability()).isEqualTo("settable");
        assertThat(inv.operation()).isEqualTo("set");
        assertThat(inv.args()).containsExactly("x");
    }
}
