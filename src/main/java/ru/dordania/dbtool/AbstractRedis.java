/*
 * Wraps a Lettuce Redis client behind a pool of pub/sub connections and lends them out for cache
 * commands, publishing and subscribing. supply and run borrow a connection on the calling thread,
 * run the caller's code on the given executor, and return the connection afterwards. publish
 * borrows and returns within the call, while subscribe keeps its connection. A lifecycle stop hook
 * closes the pool and client. Cache keys are the class name plus an id.
 */
package ru.dordania.dbtool;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.sync.RedisPubSubCommands;
import io.lettuce.core.support.ConnectionPoolSupport;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import play.inject.ApplicationLifecycle;

import ru.dordania.commons.exceptions.ServiceException;

import scala.concurrent.ExecutionContextExecutor;

public abstract class AbstractRedis implements IRedisCache, IRedisChannel {

    /**
     * Pub/sub connections also serve plain commands, since they extend the regular connection
     * type; closing a pooled one hands it back to the pool.
     */
    private final GenericObjectPool<StatefulRedisPubSubConnection<String, String>> pool;

    /**
     * Executor that runs the code passed to supply and run, keeping the blocking sync calls off
     * the caller's thread.
     */
    private final ExecutionContextExecutor executionContext;

    public AbstractRedis(String url, ApplicationLifecycle applicationLifecycle, ExecutionContextExecutor executionContext) {
        this.executionContext = executionContext;
        RedisURI uri = RedisURI.create(url);
        RedisClient client = RedisClient.create(uri);
        // Connections are made through connectPubSub as the pool needs them; with default pool
        // settings, a borrow waits when every connection is lent out.
        pool = ConnectionPoolSupport
                .createGenericObjectPool(client::connectPubSub,
                        new GenericObjectPoolConfig());
        // The pool closes its idle connections before the client that owns them shuts down; the
        // work runs asynchronously, so the hook returns a future at once.
        applicationLifecycle.addStopHook(
                () ->
                        CompletableFuture.runAsync(() -> {
                            pool.close();
                            client.shutdown();
                        })
        );
    }

    @Override
    public <T> CompletableFuture<T> supply(Function<RedisCommands<String, String>, T> function) {
        try {
            StatefulRedisConnection<String, String> connection = pool.borrowObject();
            RedisCommands<String, String> commands = connection.sync();
            // The function runs later on executionContext; the connection goes back to the pool
            // once it is done. A failure to borrow a connection is thrown here, not through the
            // returned future.
            return CompletableFuture.supplyAsync(() -> function.apply(commands),
                    executionContext).whenComplete((result, error) -> connection.close());
        } catch (Exception e) {
            throw new ServiceException("Error supply redis commands", e, null);
        }
    }

    @Override
    public CompletableFuture<Void> run(Consumer<RedisCommands<String, String>> consumer) {
        try {
            StatefulRedisConnection<String, String> connection = pool.borrowObject();
            RedisCommands<String, String> commands = connection.sync();
            // Same pattern as supply: the consumer runs asynchronously, the connection is returned
            // after it, and a borrow failure is thrown synchronously.
            return CompletableFuture.runAsync(() -> consumer.accept(commands),
                    executionContext).whenComplete((result, error) -> connection.close());
        } catch (Exception e) {
            throw new ServiceException("Error run redis commands", e, null);
        }
    }

    public void subscribe(String channel, RedisPubSubListener<String, String> listener) {
        // The connection stays borrowed: once subscribed it takes no other commands.
        try {
            StatefulRedisPubSubConnection<String, String> connection = pool.borrowObject();
            // The listener is attached before subscribing, so messages arriving just after the
            // subscribe are not missed.
            connection.addListener(listener);
            RedisPubSubCommands<String, String> commands = connection.sync();
            commands.subscribe(channel);
        } catch (Exception e) {
            throw new ServiceException("Error subscribe redis commands", e, null);
        }
    }

    public void publish(String channel, String message) {
        // try-with-resources returns the connection to the pool even when publish throws.
        try (StatefulRedisPubSubConnection<String, String> connection = pool.borrowObject()) {
            RedisPubSubCommands<String, String> commands = connection.sync();
            commands.publish(channel, message);
        } catch (Exception e) {
            throw new ServiceException("Error publish redis commands", e, null);
        }
    }

    @Override
    public <T> String getKey(Class<T> clazz, long id) {
        // For example, class User and id 42 give "User:42"; simple names drop the package, so
        // same-named classes share keys.
        return clazz.getSimpleName() +
                ":" +
                id;
    }

}
