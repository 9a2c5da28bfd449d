/*
 * Checks that TreePath.semanticName renders a labelled component as its simple class name followed
 * by the label in double quotes.
 */
package com.vaadin.draiv.driver;

import com.vaadin.flow.component.textfield.TextField;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;

/**
 * Unit coverage for {@link TreePath#semanticName}.
 */
class TreePathTest {

    @Test
    void semantic_name_uses_label() {

        TextField f = new TextField();
        f.setLabel("Task name");

        assertThat(TreePath.semanticName(f)).isEqualTo("TextField \"Task name\"");
    }
}
