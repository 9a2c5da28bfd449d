/*
 * Checks that Jackson turns JSON whose "op" is "apply" into a Step.Apply and back. One test reads
 * a hand-written document through the Step supertype. The other writes a Step.Apply, reads it
 * again and compares the two with equals.
 */
package com.vaadin.draiv.script;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class StepApplyJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void deserializes_apply_step_from_json() throws Exception {
        String json = """
                { "op": "apply", "id": "chat-input", "label": null,
                  "capability": "submittable", "operation": "submit",
                  "args": ["${message}"], "name": null }
                """;

        // The target is Step, not Step.Apply, so the "op" value has to select the subtype; the
        // explicit null label and name must stay null.
        Step step = mapper.readValue(json, Step.class);

        assertThat(step).isInstanceOf(Step.Apply.class);
        Step.Apply a = (Step.Apply) step;
        assertThat(a.id()).isEqualTo("chat-input");
        assertThat(a.capability()).isEqualTo("submittable");
        assertThat(a.operation()).isEqualTo("submit");
        assertThat(a.args()).containsExactly("${message}");
        assertThat(a.name()).isNull();
    }

    @Test
    void round_trips_apply_step() throws Exception {
        Step.Apply original = new Step.Apply(null, "Total", "readable", "value", List.of(), "total");
        String json = mapper.writeValueAsString(original);
        Step back = mapper.readValue(json, Step.class);

        assertThat(json).contains("\"op\":\"apply\"");
        // This passes only if every field survives the trip, including the empty args list and the
        // null id.
        assertThat(back).isEqualTo(original);
    }
}
