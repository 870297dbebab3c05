/*
 * Checked application exception whose constructors pass message and cause straight to Exception
 * and add no state.
 */
package com.pelvora.pelvora4.types;

/**
 * Класс для организации исключений.
 */
public class PelvoraException extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    public PelvoraException() {
        super();
    }

    public PelvoraException(String message, Throwable cause) {
        super(message, cause);
    }

    public PelvoraException(String message) {
        super(message);
    }

    public PelvoraException(Throwable cause) {
        super(cause);
    }
}
