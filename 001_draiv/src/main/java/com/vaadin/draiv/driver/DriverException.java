package com.vaadin.draiv.driver;

/**
 * A driving operation or script run that could not be carried out. Unchecked, so it passes
 * through {@link Driver#runIn} unwrapped.
 */
public class DriverException extends RuntimeException {

    public DriverException(String message) {
        super(message);
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
