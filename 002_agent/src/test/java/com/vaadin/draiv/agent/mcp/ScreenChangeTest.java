/*
 * Checks ScreenChange.describe, which compares the screen text before and after an action and
 * picks one of three reply forms. It also checks showsWholeScreen, which recognises the
 * whole-screen form.
 */
package com.vaadin.draiv.agent.mcp;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** The diff rules of an action's reply: nothing changed, a few lines, or the whole screen. */
class ScreenChangeTest {

    @Test
    void nothing_changed_shows_the_acted_line() {
        String change = ScreenChange.describe("A\nB\n", "A\nB\n", "B value=\"x\"");

        assertThat(change).isEqualTo("Nothing else on the screen changed.\nB value=\"x\"");
        assertThat(ScreenChange.showsWholeScreen(change)).isFalse();
    }

    @Test
    void changed_lines_are_listed_as_a_multiset_difference() {
        // Before has A twice plus B, and after has A plus C, so one A cancels out. The result is A
        // and B removed and C added. The acted line is not used once lines have changed.
        String change = ScreenChange.describe("A\nA\nB\n", "A\nC\n", "ignored");

        assertThat(change).isEqualTo("Changed on the screen:\n- A\n- B\n+ C\n");
    }

    @Test
    void more_than_forty_changed_lines_give_the_whole_screen() {
        String after = IntStream.range(0, 41).mapToObj(i -> "line " + i).collect(Collectors.joining("\n"));

        String change = ScreenChange.describe("", after, "ignored");

        assertThat(ScreenChange.showsWholeScreen(change)).isTrue();
        assertThat(change).startsWith("The screen changed (41 lines)").endsWith(after);
        // Dropping the last line leaves forty changed lines, which still get the line-by-line
        // form.
        assertThat(ScreenChange.describe("", after.substring(0, after.lastIndexOf('\n')), "x"))
                .startsWith("Changed on the screen:");
    }
}
