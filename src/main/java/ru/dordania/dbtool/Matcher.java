/*
 * Gathers one string handler per Redis channel through chained match calls; matching a channel
 * again replaces its handler.
 */
package ru.dordania.dbtool;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Consumer;

public class Matcher {
    public final Map<RedisChannel, Consumer<String>> handlers = Maps.newHashMap();

    public Matcher match(RedisChannel channel, Consumer<String> handler) {
        handlers.put(channel, handler);
        return this;
    }
}
