package ru.dordania.exceptions;

import java.util.UUID;

/**
 * Stand-in for the maker's outside exception library (not served by any registry): an error with
 * an id that finds its report in the log.
 */
public class ErrorException extends RuntimeException {
    private final String id = UUID.randomUUID().toString();

    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getId() {
        return id;
    }
}
