package com.vaadin.draiv.driver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;

/** The Driver never dispatches on a concrete component type — concrete-type
 *  knowledge belongs in the capability resolver. */
class DriverHasNoTypeLadderTest {

    /** Concrete Vaadin component types the Driver source must not test with
     *  {@code instanceof}. */
    private static final List<String> FORBIDDEN_CONCRETE_TYPES = List.of(
            "Button", "Grid", "DatePicker", "TimePicker", "DateTimePicker",
            "TextField", "TextFieldBase", "TextArea", "NumberField", "IntegerField",
            "BigDecimalField", "ComboBox", "Select", "ListBox",
            "RadioButtonGroup", "Checkbox");

    @Test
    void driver_has_no_instanceof_on_concrete_component_types() throws IOException {
        // The path is relative to the working directory.
        Path source = Path.of("src/main/java/com/vaadin/draiv/driver/Driver.java");
        // Without this check, a moved or renamed Driver.java would fail only on the read, not with
        // this clearer message.
        assertThat(source).as("Driver source must exist").exists();
        String text = Files.readString(source);
        // This is a substring match on "instanceof X" with one space, so a longer name with one of
        // these as a prefix, such as TextFieldBase under TextField, is caught as well.
        for (String type : FORBIDDEN_CONCRETE_TYPES) {
            assertThat(text)
                    .as("Driver must not dispatch on 'instanceof %s' — concrete-type"
                            + " knowledge belongs in the capability resolver", type)
                    .doesNotContain("instanceof " + type);
        }
    }
}
