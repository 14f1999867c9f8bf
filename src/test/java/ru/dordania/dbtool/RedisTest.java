/*
 * Runs against a live Redis at TestSupport.REDIS_URL, covering the command wrapper, pub/sub
 * dispatch, JSON helpers, message serialisation and the owner-indexed entity cache. Every key and
 * channel starts with a random PREFIX so runs do not collide with each other or with stored data.
 * Asynchronous results are awaited with five-second limits, so a stuck connection fails a test
 * instead of hanging it.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;

import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.datapack.templates.achievement.CounterType;
import ru.dordania.dbtool.cache.AbstractCache;
import ru.dordania.dbtool.redismessages.AchievementMessage;
import ru.dordania.dbtool.redismessages.ChatClanAdd;
import ru.dordania.dbtool.redismessages.ChatLogin;
import ru.dordania.dbtool.redismessages.ChatPlayerInfo;
import ru.dordania.dbtool.redismessages.SessionMessage;

public class RedisTest {
    /**
     * A fresh UUID per run, prefixed to keys and used as a channel name.
     */
    private static final String PREFIX = UUID.randomUUID().toString();

    /**
     * Records each message as the channel, a space and the message, for exact comparison.
     */
    private static RedisPubSubAdapter<String, String> listener(BlockingQueue<String> queue) {
        return new RedisPubSubAdapter<String, String>() {
            @Override
            public void message(String channel, String message) {
                queue.add(channel + " " + message);
            }
        };
    }

    /**
     * Starts a transaction through start, which runs hold between multi and exec; while it is
     * open, read must get the key's value on another connection.
     */
    private static void readWhileTransactionOpen(Function<Runnable, CompletableFuture<?>> start,
            Supplier<CompletableFuture<String>> read, String expected) throws Exception {
        // opened signals that the transaction has started; done lets it finish once the read has
        // been checked.
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // hold blocks until done, keeping the transaction open between multi and exec.
        CompletableFuture<?> transaction = start.apply(() -> {
            opened.countDown();
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // The read must return while hold still blocks, so it neither waits for the transaction's
        // connection nor joins its queue.
        assertEquals(expected, read.get().get(5, TimeUnit.SECONDS));
        done.countDown();
        // Once released, the transaction's own future must complete too.
        transaction.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void abstractRedisCommandsAndPubSub() throws Exception {
        // The subclass only supplies the channel name, here the random prefix.
        AbstractRedis redis = new AbstractRedis(TestSupport.REDIS_URL, TestSupport.LIFECYCLE, TestSupport.EXECUTOR) {
            @Override
            public String getChannelName() {
                return PREFIX;
            }
        };
        String key = redis.getKey(Session.class, 5);
        // Keys are the class's simple name, a colon and the id, so Session and 5 give Session:5.
        assertEquals("Session:5", key);
        redis.run(r -> r.set(PREFIX + key, "v")).get(5, TimeUnit.SECONDS);
        assertEquals("v", redis.supply(r -> r.get(PREFIX + key)).get(5, TimeUnit.SECONDS));
        // the connection stays borrowed until the callback is done
        readWhileTransactionOpen(hold -> redis.supply(r -> { r.multi(); hold.run(); return r.exec(); }),
                () -> redis.supply(r -> r.get(PREFIX + key)), "v");
        // run keeps its connection borrowed for the callback just as supply does.
        readWhileTransactionOpen(hold -> redis.run(r -> { r.multi(); hold.run(); r.exec(); }),
                () -> redis.supply(r -> r.get(PREFIX + key)), "v");

        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        redis.subscribe(PREFIX, listener(got));
        redis.publish(PREFIX, "hello");
        // Delivery is asynchronous, so poll waits up to five seconds.
        assertEquals(PREFIX + " hello", got.poll(5, TimeUnit.SECONDS));
        // commands still run after a subscription
        assertEquals("v", redis.supply(r -> r.get(PREFIX + key)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void pubSubDispatchesByChannel() throws Exception {
        TestSupport.TestRedisService service = new TestSupport.TestRedisService();
        BlockingQueue<String> other = new LinkedBlockingQueue<>();
        // a channel outside RedisChannel, on the connection that also holds the matcher's listener
        service.subscribe(() -> PREFIX, listener(other));
        service.publish(() -> PREFIX, () -> "{}");
        assertEquals(PREFIX + " {}", other.poll(5, TimeUnit.SECONDS));

        ChatPlayerInfo info = new ChatPlayerInfo(1L, "name", 2L, ImmutableSet.of(3L));
        // Publishing to a RedisChannel serialises the message to JSON, and TestRedisService
        // collects what its matcher receives in MATCHED.
        service.publish(RedisChannel.CHAT_PLAYER_INFO, info);
        // A set of friend ids serialises as a JSON array.
        assertEquals("{\"profileId\":1,\"name\":\"name\",\"ckanId\":2,\"friendId\":[3]}", TestSupport.TestRedisService.MATCHED.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void redisServiceCommandsAndJson() throws Exception {
        TestSupport.TestRedisService service = new TestSupport.TestRedisService();
        String key = PREFIX + service.getKey(Session.class, "a");
        // Numeric and string ids give the same key, so 7L and "7" share an entry.
        assertEquals(service.getKey(Session.class, "7"), service.getKey(Session.class, 7L));
        service.run(r -> r.set(key, "1")).get(5, TimeUnit.SECONDS);
        // async hands back the command's own future, so thenCompose flattens it; INCR turns 1 into
        // 2.
        assertEquals(2L, (long) service.async(r -> r.incr(key)).thenCompose(f -> f).get(5, TimeUnit.SECONDS));
        assertEquals("2", service.supply(r -> r.get(key)).get(5, TimeUnit.SECONDS));
        // run and async likewise keep their connection borrowed until the callback ends.
        readWhileTransactionOpen(hold -> service.run(r -> { r.multi(); hold.run(); r.exec(); }),
                () -> service.supply(r -> r.get(key)), "2");
        readWhileTransactionOpen(hold -> service.async(r -> { r.multi(); hold.run(); return r.exec(); }),
                () -> service.supply(r -> r.get(key)), "2");

        Session session = Session.create(4, 5);
        // toJson and fromJson round-trip a Session, keeping its id and profile.
        Session read = service.fromJson(service.toJson(session), Session.class);
        assertEquals(session.getSessionId(), read.getSessionId());
        assertEquals(5, read.getProfileId());
    }

    @Test
    public void messagesAsJson() {
        // Each message serialises to compact JSON with exactly the fields shown.
        assertEquals("{\"accountId\":1,\"profileId\":2}", new ChatLogin(1, 2).toJson());
        assertEquals("{\"profileId\":1,\"clanId\":9}", new ChatClanAdd(1, 9).toJson());
        assertEquals("{\"profileId\":3,\"counters\":{\"WINS\":4}}", new AchievementMessage(3, ImmutableMap.of(CounterType.WINS, 4)).toJson());
        Session session = Session.create(1, 2);
        // A null old session is left out of the JSON rather than written as null.
        String json = new SessionMessage(null, session, SessionMessage.Type.CREATE).toJson();
        assertEquals("{\"newSession\":{\"sessionId\":\"" + session.getSessionId() + "\",\"accountId\":1,\"profileId\":2},\"type\":\"CREATE\"}", json);
    }

    /**
     * Minimal entity; getId below gives the cache its id.
     */
    static class Item {
        long id;
        long ownerId;
        String name;

        Item(long id, long ownerId, String name) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
        }
    }

    /**
     * Supplies the element type and key layout that AbstractCache needs, passing expireTime
     * through.
     */
    static class ItemCache extends AbstractCache<Item> {
        ItemCache(long expireTime) {
            super(TestSupport.REDIS_URL, TestSupport.LIFECYCLE, TestSupport.EXECUTOR, expireTime);
        }

        @Override
        protected Type getType() {
            return Item.class;
        }

        @Override
        protected String getKey(long entityId) {
            // Entity and owner keys use separate prefixes, so an owner's id set never collides
            // with an item value.
            return PREFIX + ":item:" + entityId;
        }

        @Override
        protected String getOwnerKey(long ownerId) {
            return PREFIX + ":owner:" + ownerId;
        }

        @Override
        protected Long getId(Item entity) {
            return entity.id;
        }
    }

    @Test
    public void entityCacheWithOwnerIds() throws Exception {
        ItemCache cache = new ItemCache(10);
        cache.store(new Item(1, 100, "one")).toCompletableFuture().get(5, TimeUnit.SECONDS);
        cache.store(new Item(2, 100, "two")).toCompletableFuture().get(5, TimeUnit.SECONDS);
        assertEquals("one", cache.get(1).toCompletableFuture().get(5, TimeUnit.SECONDS).get().name);
        // A missing entity gives an empty Optional rather than an error.
        assertEquals(Optional.empty(), cache.get(3).toCompletableFuture().get(5, TimeUnit.SECONDS).map(i -> i.name));

        cache.storeIds(100, ImmutableSet.of(1L, 3L)).toCompletableFuture().get(5, TimeUnit.SECONDS);
        cache.storeId(100, 2).toCompletableFuture().get(5, TimeUnit.SECONDS);
        // storeId adds to the set storeIds wrote, giving 1, 2 and 3, even though id 3 has no
        // entity.
        assertEquals(ImmutableSet.of(1L, 2L, 3L), cache.getIds(100).toCompletableFuture().get(5, TimeUnit.SECONDS));
        // id 3 has no stored value and is left out
        Map<Long, Item> all = cache.getAll(100).toCompletableFuture().get(5, TimeUnit.SECONDS);
        assertEquals(ImmutableSet.of(1L, 2L), all.keySet());
        assertEquals("two", all.get(2L).name);
        // expiry is at least a minute
        long ttl = cache.supply(r -> r.ttl(cache.getKey(1))).get(5, TimeUnit.SECONDS);
        // ttl is in seconds: above 10 shows the requested 10 was raised, and at most 60 allows for
        // time already passed.
        assertTrue(ttl > 10 && ttl <= 60);

        // remove deletes the entity and drops its id from owner 100's set.
        cache.remove(100, 1).toCompletableFuture().get(5, TimeUnit.SECONDS);
        assertFalse(cache.get(1).toCompletableFuture().get(5, TimeUnit.SECONDS).isPresent());
        assertEquals(ImmutableSet.of(2L, 3L), cache.getIds(100).toCompletableFuture().get(5, TimeUnit.SECONDS));

        // an owner with no ids
        cache.storeIds(101, ImmutableSet.of()).toCompletableFuture().get(5, TimeUnit.SECONDS);
        // An empty id set yields an empty map, not a failure.
        assertEquals(ImmutableMap.of(), cache.getAll(101).toCompletableFuture().get(5, TimeUnit.SECONDS));
    }
}
