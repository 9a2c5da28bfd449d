/*
 * Exercises Describe.of, which turns a component tree into a text dump. Each test builds a small
 * Vaadin tree under a VerticalLayout root and checks which substrings the dump must or must not
 * contain. Every test builds its own components and calls Describe.of once, so no state is shared
 * between tests. One test passes DescribeOptions.detailed(); the rest use the default call.
 * Selectability checks go through lineContaining, so a "(not selectable)" marker on some other
 * node's line cannot decide the result.
 */
package com.vaadin.draiv.driver;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.card.Card;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.snapshot.DescribeOptions;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.util.Arrays;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link Describe}: identity rendering, slotted and virtual
 * children, grid summaries and list previews.
 */
class DescribeTest {

    @Test
    void describes_slotted_card_children() {
        // Fills the header, title, subtitle and footer slots plus the default content, so a slot
        // skipped by the walk shows up as exactly one missing text below.
        Card card = new Card();
        card.setHeader(new Span("Header text"));
        card.setTitle(new Span("Title text"));
        card.setSubtitle(new Span("Subtitle text"));
        card.addToFooter(new Button("Footer button"));
        card.add(new Span("Body text"));

        VerticalLayout root = new VerticalLayout(card);

        String out = Describe.of(root);

        assertThat(out).contains("Header text");
        assertThat(out).contains("Title text");
        assertThat(out).contains("Subtitle text");
        assertThat(out).contains("Footer button");
        assertThat(out).contains("Body text");
    }

    @Test
    void renders_id_identity_without_structural_ref() {
        TextField name = new TextField();
        name.setLabel("Name");
        name.setId("name");
        VerticalLayout root = new VerticalLayout(name);

        String out = Describe.of(root);

        // With an id set, the identity shows the id before the label, and no ref path may appear
        // anywhere in the dump.
        assertThat(out).contains("TextField id=\"name\" label=\"Name\"");
        assertThat(out).doesNotContain("ref=");
    }

    @Test
    void renders_refpath_identity_for_node_without_id() {
        TextField field = new TextField();
        field.setLabel("Task name");
        VerticalLayout root = new VerticalLayout(field);

        String out = Describe.of(root);

        // Without an id, the identity falls back to a ref path from the root, written
        // VerticalLayout[0], to the field, qualified by its label.
        assertThat(out).contains(
                "ref=\"VerticalLayout[0] > TextField(label:'Task name')\"");
    }

    @Test
    void slotted_card_children_are_now_selectable() {
        // Contents of the card's header slot must be described as
        // ordinary, selectable children.
        Card card = new Card();
        card.setHeader(new Span("Header text"));
        VerticalLayout root = new VerticalLayout(card);

        String out = Describe.of(root);

        // Only the header text's own line is checked; a whole-dump check would also catch markers
        // on the card or the root.
        assertThat(lineContaining(out, "Header text")).doesNotContain("(not selectable)");
    }

    @Test
    void slotted_descendants_are_selectable() {
        // Descendants of slotted content are selectable as well, not only
        // the slotted component itself.
        Div header = new Div(new Span("Nested header text"));
        Card card = new Card();
        // The Div is the slotted component, and the checked text lives in its child Span, one
        // level deeper.
        card.setHeader(header);
        VerticalLayout root = new VerticalLayout(card);

        String out = Describe.of(root);

        assertThat(lineContaining(out, "Nested header text"))
                .doesNotContain("(not selectable)");
    }

    @Test
    void virtual_children_are_selectable() {
        // A virtual child of the root element is described as selectable.
        Span virtual = new Span("Virtual text");
        VerticalLayout root = new VerticalLayout();
        // The span's element is attached as a virtual child, not as a regular child of the layout,
        // so the text can only be reached by a walk that includes virtual children.
        root.getElement().appendVirtualChild(virtual.getElement());

        String out = Describe.of(root);

        assertThat(lineContaining(out, "Virtual text"))
                .doesNotContain("(not selectable)");
    }

    @Test
    void grid_columns_and_rowcount_come_from_the_contributor() {
        Grid<String> grid = new Grid<>();
        // The intersection cast makes the lambda serializable as well as a ValueProvider; every
        // grid test here passes its column this way.
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        grid.setItems("a", "b", "c");
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        // The header text is listed in a quoted array, and rowCount matches the three items given
        // to setItems.
        assertThat(out).contains("columns=[\"Name\"]");
        assertThat(out).contains("rowCount=3");
    }

    @Test
    void nonempty_grid_suppresses_empty_state_and_shows_rowcount() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        // The empty-state text is set but two items follow, so the dump must show the count and
        // leave the text out.
        grid.setEmptyStateText("no rows here");
        grid.setItems("a", "b");
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        assertThat(out).contains("rowCount=2");
        assertThat(out).doesNotContain("no rows here");
    }

    @Test
    void nonempty_grid_suppresses_a_custom_empty_state_component_and_its_subtree() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        // The marker text sits in a Span inside the placeholder Div, so the check proves the whole
        // subtree is dropped and not just the Div.
        Div placeholder = new Div(new Span("custom empty marker"));
        grid.setEmptyStateComponent(placeholder);
        grid.setItems("x");
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        assertThat(out).contains("rowCount=1");
        // The placeholder's whole subtree is absent, not merely tagged.
        assertThat(out).doesNotContain("custom empty marker");
    }

    @Test
    void empty_grid_keeps_its_custom_empty_state_component() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        grid.setEmptyStateComponent(new Div(new Span("custom empty marker")));
        // setItems with no arguments gives zero items, the only case in which the empty-state
        // component stays in the dump.
        grid.setItems();
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        assertThat(out).contains("custom empty marker");
        assertThat(out).contains("rowCount=0");
    }

    @Test
    void empty_grid_keeps_its_empty_state_text() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        // Same setup as the non-empty text case but with no items, so the text must now appear
        // together with rowCount=0.
        grid.setEmptyStateText("no rows here");
        grid.setItems();
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        assertThat(out).contains("no rows here");
        assertThat(out).contains("rowCount=0");
    }

    @Test
    void verbose_grid_describe_emits_visible_rows() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        grid.setItems("a", "b", "c");
        // The viewport asks for rows 0 to 10, but only three items exist, so the expected range is
        // 0..3 of 3.
        grid.getDataCommunicator().setViewportRange(0, 10);
        VerticalLayout root = new VerticalLayout(grid);

        // Row output only appears with detailed options; the next test uses the same viewport with
        // the default call and expects no rows.
        String out = Describe.of(root, DescribeOptions.detailed());

        assertThat(out).contains("rows[0..3 of 3]");
        assertThat(out).contains("\"a\"").contains("\"b\"").contains("\"c\"");
    }

    @Test
    void non_verbose_grid_describe_omits_rows() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        grid.setItems("a", "b");
        grid.getDataCommunicator().setViewportRange(0, 10);
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        assertThat(out).contains("rowCount=2");
        assertThat(out).doesNotContain("rows[");
    }

    @Test
    void grid_with_indeterminate_size_reports_rowcount_unknown() {
        Grid<String> grid = new Grid<>();
        grid.addColumn((java.io.Serializable & ValueProvider<String, String>) item -> item)
                .setHeader("Name");
        // The fetch callback returns nothing and the count callback throws, so the size cannot be
        // known; the dump must report rowCount=unknown rather than propagate the exception.
        grid.setItems((java.io.Serializable & CallbackDataProvider.FetchCallback<String, Void>)
                query -> Stream.<String>of(),
                (java.io.Serializable & CallbackDataProvider.CountCallback<String, Void>)
                        query -> { throw new IllegalStateException("size not supported"); });
        VerticalLayout root = new VerticalLayout(grid);

        String out = Describe.of(root);

        assertThat(out).contains("rowCount=unknown");
    }

    @Test
    void textfield_placeholder_and_helper_are_described() {
        TextField tf = new TextField();
        tf.setPlaceholder("New task");
        tf.setHelperText("Press enter to add");
        VerticalLayout root = new VerticalLayout(tf);

        String out = Describe.of(root);

        // Placeholder and helper text are reported as separate attributes, with the helper
        // shortened to helper=.
        assertThat(out).contains("placeholder=\"New task\"");
        assertThat(out).contains("helper=\"Press enter to add\"");
    }

    @Test
    void list_preview_uses_item_label_generator_not_tostring() {
        MultiSelectComboBox<Grade> combo = new MultiSelectComboBox<>();
        combo.setItems(Grade.values());
        // Each constant's name differs from its label, so seeing the labels in declaration order
        // shows the preview goes through this generator.
        combo.setItemLabelGenerator(Grade::getLabel);
        VerticalLayout root = new VerticalLayout(combo);

        String out = Describe.of(root);

        assertThat(out).contains(
                "preview=[\"Creditworthy\", \"Limited\", \"At risk\"]");
        // POOR is the constant's name, which is what toString would produce; its label is At risk.
        assertThat(out).doesNotContain("POOR");
    }

    @Test
    void select_options_are_previewed_not_walked_as_children() {
        // Options are summarized as a count and a preview instead of being
        // walked as child components.
        Select<String> select = new Select<>();
        select.setLabel("Combine");
        select.setItems("AND", "OR");
        VerticalLayout root = new VerticalLayout(select);

        String dump = Describe.of(root);

        // Two items give optionCount=2, and the preview keeps the order in which the items were
        // given.
        assertThat(dump).contains("optionCount=2");
        assertThat(dump).contains("preview=[\"AND\", \"OR\"]");
        // No option item components show up in the dump.
        assertThat(dump).doesNotContain("VaadinItem");
    }

    /**
     * Returns the first {@code dump} line containing {@code needle}, failing
     * with an {@link AssertionError} when there is none.
     */
    private static String lineContaining(String dump, String needle) {
        // The dump is split on newline only, and findFirst returns the earliest matching line, so
        // a needle that appears on several lines only ever checks the first one.
        return Arrays.stream(dump.split("\n"))
                .filter(line -> line.contains(needle))
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "No line containing \"" + needle + "\" in:\n" + dump));
    }

    /**
     * Constants whose names differ from their display labels, so label-generator output can be
     * told apart from toString output.
     */
    private enum Grade {
        GOOD("Creditworthy"), MEDIUM("Limited"), POOR("At risk");

        private final String label;

        Grade(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }
}
