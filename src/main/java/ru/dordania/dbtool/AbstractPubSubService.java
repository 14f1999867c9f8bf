/*
 * Connects to Redis from a URL and keeps two Lettuce connection pools on one client: one for
 * pub/sub connections and one for ordinary commands. The constructor registers a stop hook that
 * closes both pools and the client, then subscribes at once by letting the subclass fill a Matcher
 * with channel handlers through matcher(). A single listener hands each incoming message to every
 * handler whose channel name matches case-insensitively. publish() borrows an ordinary connection,
 * because a connection in subscribed mode cannot run normal commands. As subscribe() runs inside
 * this constructor, a subclass's matcher() runs before that subclass's own fields are initialized.
 */
package ru.dordania.dbtool;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.sync.RedisPubSubCommands;
import io.lettuce.core.support.ConnectionPoolSupport;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import play.inject.ApplicationLifecycle;

import ru.dordania.commons.exceptions.ServiceException;
import ru.dordania.dbtool.redismessages.IRedisMessage;

public abstract class AbstractPubSubService implements IRedisChannelService {
    private final GenericObjectPool<StatefulRedisPubSubConnection<String, String>> subPool;
    private final GenericObjectPool<StatefulRedisConnection<String, String>> pool;

    public AbstractPubSubService(String url, ApplicationLifecycle applicationLifecycle) {
        RedisURI uri = RedisURI.create(url);
        RedisClient client = RedisClient.create(uri);
        // Separate pools keep subscribed connections apart from those used for publish and cache
        // commands.
        subPool = ConnectionPoolSupport.createGenericObjectPool(client::connectPubSub, new GenericObjectPoolConfig());
        pool = ConnectionPoolSupport.createGenericObjectPool(client::connect, new GenericObjectPoolConfig());

        // The pools are closed before client.shutdown(), so pooled connections are released while
        // the client still exists.
        applicationLifecycle.addStopHook(() -> {
            return CompletableFuture.runAsync(() -> {
                subPool.close();
                pool.close();
                client.shutdown();
            });
        });

        subscribe();
    }

    @Override
    @Deprecated
    public void subscribe(IRedisChannel channel, RedisPubSubListener<String, String> listener) {
        // Closing the borrowed connection returns it to the pool; the listener and subscription
        // stay on that pooled connection.
        try (StatefulRedisPubSubConnection<String, String> connection = subPool.borrowObject()) {
            connection.addListener(listener);

            RedisPubSubCommands<String, String> commands = connection.sync();
            commands.subscribe(channel.getChannelName());
        } catch (Exception e) {
            throw new ServiceException("Error subscribe redis commands", e, null);
        }
    }

    private void subscribe() {
        try (StatefulRedisPubSubConnection<String, String> connection = subPool.borrowObject()) {
            // The subclass hook fills this matcher; its handlers map decides both what is
            // subscribed and where messages go.
            Matcher matcher = new Matcher();
            this.matcher(matcher);
            connection.addListener(new RedisPubSubAdapter<String, String>() {
                @Override
                public void message(String channelName, String message) {
                    // A channel with no registered handler passes by.
                    matcher.handlers.forEach((channel, handler) -> {
                        // Every matching handler is called, so two entries whose names differ only
                        // in case both receive the message.
                        if (match(channel, channelName)) {
                            handler.accept(message);
                        }
                    });
                }
            });

            // Each channel key in the handlers map is subscribed once on the same borrowed
            // connection that carries the listener.
            for (IRedisChannel channel : matcher.handlers.keySet()) {
                RedisPubSubCommands<String, String> commands = connection.sync();
                commands.subscribe(channel.getChannelName());
            }
        } catch (Exception e) {
            throw new ServiceException("Error subscribe redis commands", e, null);
        }
    }

    private boolean match(RedisChannel channel, String name) {
        // The comparison ignores case, so a handler for "Orders" also receives messages published
        // on "orders".
        return channel.getChannelName().equalsIgnoreCase(name);
    }

    /**
     * Subclasses register their channel handlers here; it is called once, during construction.
     */
    protected abstract void matcher(Matcher matcher);

    @Override
    public void publish(IRedisChannel channel, IRedisMessage message) {
        try (StatefulRedisConnection<String, String> connection = pool.borrowObject()) {
            RedisCommands<String, String> commands = connection.sync();
            // The message is sent as the string from its own toJson().
            commands.publish(channel.getChannelName(), message.toJson());
        } catch (Exception e) {
            throw new ServiceException("Error publish redis commands", e, null);
        }
    }

    /**
     * Exposes the ordinary command pool so subclasses can borrow connections for their own
     * commands.
     */
    protected GenericObjectPool<StatefulRedisConnection<String, String>> getPool() {
        return pool;
    }

}
