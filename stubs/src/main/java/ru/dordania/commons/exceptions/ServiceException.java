package ru.dordania.commons.exceptions;

/**
 * Stand-in for the maker's outside commons library (not served by any registry). Every caller
 * passes null for the details, which are not kept.
 */
public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        this(message, null, null);
    }

    public ServiceException(String message, Throwable cause, Object details) {
        super(message, cause);
    }
}
