package com.vaadin.draiv.headless;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the access denials recorded while a macro's headless UI runs. The runner consults
 * the tracker once the script settles and fails the run with the first denial.
 */
public class DenialTracker {

    /**
     * Order matters: first() reports the oldest entry and retractLast() removes the newest.
     */
    private final List<MacroAccessDeniedException> denials = new ArrayList<>();

    /**
     * Records a denial.
     *
     * @param path   the route path that triggered the denial.
     * @param detail a human-readable detail message describing the denial.
     */
    public void record(String path, String detail) {
        denials.add(new MacroAccessDeniedException(path, detail));
    }

    /** Removes the most recently recorded denial, if any. */
    void retractLast() {
        if (!denials.isEmpty()) {
            denials.remove(denials.size() - 1);
        }
    }

    /**
     * @return {@code true} once at least one access denial has been recorded.
     */
    public boolean hasDenials() {
        return !denials.isEmpty();
    }

    /**
     * @return the first recorded denial.
     * @throws IllegalStateException if no denial has been recorded; check {@link #hasDenials()}
     *                               first.
     */
    public MacroAccessDeniedException first() {
        if (denials.isEmpty()) {
            throw new IllegalStateException("No denial recorded; check hasDenials() first");
        }
        // The oldest surviving denial is the one a run is failed with.
        return denials.get(0);
    }
}
