/*
 * Adds cache helpers to the pub/sub service, all working on connections borrowed from the ordinary
 * pool. supply runs a function on synchronous commands in the calling thread and returns an
 * already completed future, while async and run schedule the work on the given executor and return
 * the connection once it finishes. Cache keys combine a class's simple name with an id, and values
 * are serialized with a pretty-printing Gson. matcher() is empty, so no channels are subscribed at
 * construction unless a subclass overrides it.
 */
package ru.dordania.dbtool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import play.inject.ApplicationLifecycle;

import ru.dordania.commons.exceptions.ServiceException;

import scala.concurrent.ExecutionContextExecutor;

public abstract class AbstractRedisService extends AbstractPubSubService implements IRedisCacheService {
    private final ExecutionContextExecutor executionContext;
    /**
     * Pretty printing means stored JSON contains line breaks and indentation; this instance is
     * separate from the controller's Gson.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public AbstractRedisService(String url, ApplicationLifecycle applicationLifecycle, ExecutionContextExecutor executionContext) {
        super(url, applicationLifecycle);
        this.executionContext = executionContext;
    }

    @Override
    public <T> CompletableFuture<T> supply(Function<RedisCommands<String, String>, T> function) {
        // The function runs before the future is created, so a failure inside it is thrown as a
        // ServiceException instead of completing the future exceptionally.
        try (StatefulRedisConnection<String, String> connection = getPool().borrowObject()) {
            RedisCommands<String, String> commands = connection.sync();
            return CompletableFuture.completedFuture(function.apply(commands));
        } catch (Exception e) {
            throw new ServiceException("Error supply redis commands", e, null);
        }
    }

    @Override
    public <T> CompletableFuture<T> async (Function<RedisAsyncCommands<String, String>, T> function) {
        // The connection goes back to the pool once the function has run on the executor.
        try {
            // The connection is borrowed outside try-with-resources because it must stay open
            // until the executor has run the function.
            StatefulRedisConnection<String, String> connection = getPool().borrowObject();
            RedisAsyncCommands<String, String> commands = connection.async();
            // If the function throws, the future completes exceptionally and whenComplete still
            // closes the connection; only a failed borrow throws directly.
            return CompletableFuture.supplyAsync(() -> function.apply(commands), executionContext)
                    .whenComplete((result, error) -> connection.close());
        } catch (Exception e) {
            throw new ServiceException("Error supply redis commands", e, null);
        }
    }

    @Override
    public CompletableFuture<Void> run(Consumer<RedisCommands<String, String>> consumer) {
        // Same as async: the connection is returned after the consumer has run.
        try {
            StatefulRedisConnection<String, String> connection = getPool().borrowObject();
            RedisCommands<String, String> commands = connection.sync();
            // Synchronous commands run on the executor thread, so the caller gets a future without
            // blocking.
            return CompletableFuture.runAsync(() -> consumer.accept(commands), executionContext)
                    .whenComplete((result, error) -> connection.close());
        } catch (Exception e) {
            throw new ServiceException("Error run redis commands", e, null);
        }
    }

    @Override
    public <T> String getKey(Class<T> clazz, String id) {
        // For example getKey(Order.class, "42") gives "Order:42"; the package is not part of the
        // key, so classes with the same simple name share keys.
        return clazz.getSimpleName() + ":" + id;
    }

    @Override
    @Deprecated
    public <T> String getKey(Class<T> clazz, long id) {
        // The long id is turned into text first, so 42L gives the same key as "42".
        return getKey(clazz, String.valueOf(id));
    }

    @Override
    public String toJson(Object object) {
        return this.gson.toJson(object);
    }

    @Override
    public <T> T fromJson(String json, Class<T> classOfT) {
        return this.gson.fromJson(json, classOfT);
    }

    @Override
    protected void matcher(Matcher matcher) {

    }

}
