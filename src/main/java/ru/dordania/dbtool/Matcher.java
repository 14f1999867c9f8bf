package ru.dordania.dbtool;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Consumer;

public class Matcher {
    public final Map<RedisChannel, Consumer<String>> handlers = Maps.newHashMap();

    public Matcher match(RedisChannel channel, Consumer<String> message) {
        handlers.put(channel, message);
        return this;
    }
}
