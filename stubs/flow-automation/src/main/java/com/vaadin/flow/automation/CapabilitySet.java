/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The capabilities one component has, by key (the decapitalised interface name). */
public class CapabilitySet {

    private final String owner;
    private final Map<String, Object> byKey = new LinkedHashMap<>();

    CapabilitySet(String owner) {
        this.owner = owner;
    }

    /** The key of a capability interface: {@code Settable} is {@code settable}. */
    static String keyOf(Class<?> capability) {
        String name = capability.getSimpleName();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** Adds {@code impl} under every capability interface it implements. */
    CapabilitySet with(Object impl) {
        for (Class<?> type : CapabilityDescriptor.TYPES.values()) {
            if (type.isInstance(impl)) {
                byKey.putIfAbsent(keyOf(type), impl);
            }
        }
        if (impl instanceof Recordable) {
            byKey.putIfAbsent(keyOf(Recordable.class), impl);
        }
        return this;
    }

    /** The capability, or a {@link CapabilityNotSupportedException} when absent. */
    public <C> C as(Class<C> capability) {
        return tryAs(capability).orElseThrow(() -> new CapabilityNotSupportedException(
                owner + " has no capability '" + keyOf(capability) + "'"));
    }

    public <C> Optional<C> tryAs(Class<C> capability) {
        return Optional.ofNullable(byKey.get(keyOf(capability))).filter(capability::isInstance).map(capability::cast);
    }

    /** The implementation behind {@code key}, if present. */
    Optional<Object> find(String key) {
        return Optional.ofNullable(byKey.get(key));
    }

    /** The operable capability keys, in vocabulary order. */
    public List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (String key : CapabilityDescriptor.TYPES.keySet()) {
            if (byKey.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
