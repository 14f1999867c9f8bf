/*
 * Keeps entities as JSON strings in Redis, one key per entity id with an expiry, plus one Redis
 * set per owner listing that owner's entity ids as decimal strings. Subclasses supply the JSON
 * type, the two key formats and how to read an id from an entity. Every operation runs its Redis
 * calls inside the inherited supply and returns a CompletionStage. getAll reads the owner's id set
 * through getIds and then fetches the entity keys in one multi-get, so an entity needs both store
 * and storeId or storeIds before getAll returns it. Entity keys and owner sets expire
 * independently.
 */
package ru.dordania.dbtool.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.lettuce.core.KeyValue;
import io.lettuce.core.Value;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import one.util.streamex.LongStreamEx;
import one.util.streamex.StreamEx;

import play.inject.ApplicationLifecycle;

import ru.dordania.dbtool.AbstractRedisService;

import scala.concurrent.ExecutionContextExecutor;

public abstract class AbstractCache<T> extends AbstractRedisService implements ICache<T> {

  private final Gson gson;
  /**
   * Time to live in seconds for entity keys and owner sets; each store, storeId or storeIds call
   * restarts it for the key it writes.
   */
  private final long expireTime;

  public AbstractCache(String url, ApplicationLifecycle applicationLifecycle,
                       ExecutionContextExecutor executionContext, long expireTime) {
    super(url, applicationLifecycle, executionContext);
    this.gson = new GsonBuilder().create();
    this.expireTime = Math.max(60, expireTime); // Минимум 1 минута на кеширование
  }

  protected abstract Type getType();

  protected abstract String getKey(long entityId);

  protected abstract String getOwnerKey(long ownerId);

  protected abstract Long getId(T entity);

  @Override
  public CompletionStage<Optional<T>> get(long entityId) {
    // A missing key yields an empty Optional; a present value is parsed with the subclass's
    // getType, so the stored JSON must match that type.
    return supply(redis -> Optional.ofNullable(redis.get(getKey(entityId))).map(json -> gson.fromJson(json, getType())));
  }

  @Override
  public CompletionStage<Map<Long, T>> getAll(long ownerId) {
    return getIds(ownerId).thenCompose(ids -> supply(redis -> {
      // An owner with no ids sends no multi-get: lettuce refuses one with no keys.
      List<KeyValue<String, String>> result = ids.isEmpty() ? Collections.emptyList()
          : redis.mget(StreamEx.of(ids).map(this::getKey).toArray(String[]::new));
      // Keys that expired after the id set was read come back without a value and are dropped, so
      // the map can hold fewer entries than the set has ids; entries are keyed by getId of each
      // parsed entity.
      return StreamEx.of(result).filter(Value::hasValue).map(kv -> gson.<T>fromJson(kv.getValue(), getType()))
          .toMap(this::getId, entity -> entity);
    }));
  }

  @Override
  public CompletionStage<Void> store(T entity) {
    return supply(redis -> {
      long id = getId(entity);
      String key = getKey(id);
      // setex writes the value and its expiry in one command, so an entity key never exists
      // without a time limit. Only the entity key is written and the owner set is left alone.
      redis.setex(key, expireTime, gson.toJson(entity, getType()));
      return null;
    });
  }

  @Override
  public CompletionStage<Set<Long>> getIds(long ownerId) {
    String ownerKey = getOwnerKey(ownerId);
    // Members are parsed with Long.valueOf, so a non-numeric member makes the stage fail; a
    // missing set gives an empty result.
    return supply(redis -> StreamEx.ofNullable(redis.smembers(ownerKey)).flatMap(StreamEx::of).map(Long::valueOf).toSet());
  }

  @Override
  public CompletionStage<Void> storeIds(long ownerId, Set<Long> entityIds) {
    return supply(redis -> {
      String ownerKey = getOwnerKey(ownerId);
      // Adds to the existing set rather than replacing it, then restarts the whole set's expiry.
      // lettuce refuses a set-add with no members, so an empty id set adds nothing.
      if (!entityIds.isEmpty()) {
        redis.sadd(ownerKey, LongStreamEx.of(entityIds).mapToObj(String::valueOf).toArray(String[]::new));
      }
      redis.expire(ownerKey, expireTime);
      return null;
    });
  }

  @Override
  public CompletionStage<Void> remove(long ownerId, long entityId) {
    return supply(redis -> {
      // The entity key and its id in the owner set are removed by two separate commands, so a
      // reader in between can still see the id; getAll then drops it because the value is gone.
      redis.del(getKey(entityId));
      redis.srem(getOwnerKey(ownerId), String.valueOf(entityId));
      return null;
    });
  }

  @Override
  public CompletionStage<Void> storeId(long ownerId, long entityId) {
    return supply(redis -> {
      String ownerKey = getOwnerKey(ownerId);
      redis.sadd(ownerKey, String.valueOf(entityId));
      // Unlike storeIds, no empty check is needed here, since sadd always gets exactly one member.
      redis.expire(ownerKey, expireTime);
      return null;
    });
  }
}
