package ru.dordania.commons.exceptions;

/**
 * Stand-in for the maker's outside commons library (not served by any registry). Every caller
 * passes null for the details, which are not kept.
 */
public class MissingParameterException extends RuntimeException {
    public MissingParameterException(String message, Object details) {
        super(message);
    }
}
