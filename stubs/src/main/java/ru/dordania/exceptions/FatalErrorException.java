package ru.dordania.exceptions;

/**
 * Stand-in for the maker's outside exception library (not served by any registry).
 */
public class FatalErrorException extends RuntimeException {
    public FatalErrorException(String message) {
        super(message);
    }
}
