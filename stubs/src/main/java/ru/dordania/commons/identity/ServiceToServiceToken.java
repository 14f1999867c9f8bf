package ru.dordania.commons.identity;

/**
 * Stand-in for the maker's outside identity library (not served by any registry); the library
 * only casts to it.
 */
public class ServiceToServiceToken {
}
