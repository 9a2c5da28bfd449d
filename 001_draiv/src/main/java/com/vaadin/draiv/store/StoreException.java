package com.vaadin.draiv.store;

/**
 * A store operation that failed: an unknown or clashing name, or storage that could not be read or
 * written. Unchecked.
 */
public class StoreException extends RuntimeException {

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
