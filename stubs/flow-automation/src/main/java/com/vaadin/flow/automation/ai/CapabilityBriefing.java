/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation.ai),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation.ai;

import com.vaadin.flow.automation.CapabilityDescriptor;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The capability vocabulary as text for an agent's instructions. */
public final class CapabilityBriefing {

    private CapabilityBriefing() {
    }

    /**
     * One line per key with its operations and their parameters; keys in {@code detailedKeys}
     * also get each operation's and parameter's description.
     */
    public static String render(List<CapabilityDescriptor> vocabulary, Set<String> detailedKeys) {
        StringBuilder out = new StringBuilder();
        for (CapabilityDescriptor d : vocabulary) {
            boolean detailed = detailedKeys.contains(d.key());
            out.append("- ").append(d.key()).append(": ").append(d.description()).append('\n');
            for (CapabilityDescriptor.Operation op : d.operations()) {
                out.append("    ").append(op.name()).append('(')
                        .append(op.params().stream().map(p -> p.name() + ": " + p.type().getSimpleName())
                                .collect(Collectors.joining(", ")))
                        .append(')');
                if (detailed) {
                    out.append(" — ").append(op.description());
                    op.params().forEach(p -> out.append(" ").append(p.name()).append(": ").append(p.description()));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }
}
