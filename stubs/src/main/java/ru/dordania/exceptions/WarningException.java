package ru.dordania.exceptions;

/**
 * Stand-in for the maker's outside exception library (not served by any registry): a warning
 * that a client is shown with its code.
 */
public class WarningException extends RuntimeException {
    private final int code;

    public WarningException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
