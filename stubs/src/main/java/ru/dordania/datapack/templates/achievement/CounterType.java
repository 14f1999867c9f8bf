package ru.dordania.datapack.templates.achievement;

/**
 * Stand-in for the maker's outside template library (not served by any registry): kinds of
 * achievement counters.
 */
public enum CounterType {
    WINS, BATTLES
}
