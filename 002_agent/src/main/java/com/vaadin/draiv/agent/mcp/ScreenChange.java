package com.vaadin.draiv.agent.mcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's view of what an action changed on the screen.
 * <p>
 * This class diffs the screen snapshot from before an action against the one
 * after it, line by line, and renders only the lines that changed. A line is
 * one component of the snapshot.
 */
final class ScreenChange {

    /**
     * Past this many changed lines the full snapshot is returned instead of
     * the diff.
     */
    static final int MAX_LINES = 40;

    private ScreenChange() {}

    /** Whether a change string gives the screen whole. */
    static boolean showsWholeScreen(String change) {
        // This only works while WHOLE_SCREEN matches the opening of the full-screen message in
        // describe exactly.
        return change.startsWith(WHOLE_SCREEN);
    }

    private static final String WHOLE_SCREEN = "The screen changed (";

    /**
     * Render what changed on the screen, given the screen before and after
     * the action.
     * <p>
     * When no line changed, says so and appends {@code acted}. When more than
     * {@link #MAX_LINES} lines changed, the full {@code after} snapshot comes
     * back instead. Otherwise removed lines are listed with {@code "- "} and
     * added lines with {@code "+ "}.
     *
     * @param before the screen before the action
     * @param after  the screen after the action
     * @param acted  the line the action addressed, shown when nothing changed
     */
    static String describe(String before, String after, String acted) {
        List<String> removed = new ArrayList<>();
        List<String> added = new ArrayList<>();
        // Removed lines keep their order from before and added lines keep their order from after.
        // Any line whose text changed shows up as one removal and one addition.
        diff(lines(before), lines(after), removed, added);
        int changed = removed.size() + added.size();

        if (changed == 0) {
            return "Nothing else on the screen changed.\n" + acted;
        }
        // Exactly 40 changed lines still gives a diff. 41 gives the full after snapshot.
        if (changed > MAX_LINES) {
            return "The screen changed (" + changed
                    + " lines). The screen now, in full; its sel handles are valid, so act on it without an inspect:\n"
                    + after;
        }
        StringBuilder out = new StringBuilder("Changed on the screen:\n");
        for (String line : removed) {
            out.append("- ").append(line).append('\n');
        }
        for (String line : added) {
            out.append("+ ").append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * Multiset difference: each occurrence of a repeated line is matched
     * once, so a line that appears fewer times after the action counts as
     * removed.
     */
    private static void diff(List<String> before, List<String> after, List<String> removed, List<String> added) {
        Map<String, Integer> counts = new HashMap<>();
        for (String line : before) {
            counts.merge(line, 1, Integer::sum);
        }
        // For example, before [A, A, B] and after [A, C] leaves counts A=1, B=1 after this pass,
        // with C added. The next pass removes A and B, so 3 lines are counted as changed.
        for (String line : after) {
            Integer n = counts.get(line);
            if (n == null || n == 0) {
                added.add(line);
            } else {
                counts.put(line, n - 1);
            }
        }
        for (String line : before) {
            Integer n = counts.get(line);
            if (n != null && n > 0) {
                removed.add(line);
                counts.put(line, n - 1);
            }
        }
    }

    private static List<String> lines(String snapshot) {
        List<String> out = new ArrayList<>();
        if (snapshot == null) {
            return out;
        }
        // Blank lines are dropped and trailing empty pieces from split vanish, so a null snapshot
        // or one with only blank lines yields no lines. With a null before, every line of after
        // counts as added.
        for (String line : snapshot.split("\n")) {
            if (!line.isBlank()) {
                out.add(line);
            }
        }
        return out;
    }
}
