/*
 * Contract for running synchronous Redis commands off the calling thread, with or without a
 * result, plus a class-and-id key builder.
 */
package ru.dordania.dbtool;

import io.lettuce.core.api.sync.RedisCommands;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public interface IRedisCache {

    <T> CompletableFuture<T> supply(Function<RedisCommands<String, String>, T> function);

    CompletableFuture<Void> run(Consumer<RedisCommands<String, String>> consumer);

    <T> String getKey(Class<T> clazz, long id);

}
