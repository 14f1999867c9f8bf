/*
 * Contract for running Redis commands on pooled connections and for building cache keys and JSON
 * strings; the command methods hand back the function's result, or nothing for run, inside a
 * CompletableFuture.
 */
package ru.dordania.dbtool;

import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public interface IRedisCacheService {
    <T> CompletableFuture<T> async (Function<RedisAsyncCommands<String, String>, T> function);

    <T> CompletableFuture<T> supply(Function<RedisCommands<String, String>, T> function);

    /**
     * Only completion is reported; the consumer returns nothing.
     */
    CompletableFuture<Void> run(Consumer<RedisCommands<String, String>> consumer);

    <T> String getKey(Class<T> clazz, String id);

    <T> String getKey(Class<T> clazz, long id);

    String toJson(Object object);

    <T> T fromJson(String json, Class<T> classOfT);
}
