/*
 * Keeps, per owner key, a map from entity id to entity inside a Guava LoadingCache that fills a
 * missing owner through the loader and drops owners not accessed for the configured seconds. All
 * reads and writes go through getMap, so the first access to an owner triggers a load. Later store
 * and remove calls change that cached map in place and never reach the loader's source.
 */
package ru.dordania.dbtool.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import ru.dordania.exceptions.ErrorException;

public abstract class AbstractInMemoryCache<K1, K2, V> implements IInMemoryCache<K1, K2, V> {
  private final LoadingCache<K1, Map<K2, V>> cache;
  private final Function<V, K2> entityIdGetter;

  protected AbstractInMemoryCache(int expireTimeSeconds, Function<K1, Map<K2, V>> loader, Function<V, K2> entityIdGetter) {
    this.cache = CacheBuilder.newBuilder()
        .expireAfterAccess(expireTimeSeconds, TimeUnit.SECONDS)
        .build(new CacheLoader<K1, Map<K2, V>>() {
          @Override
          public Map<K2, V> load(K1 key) {
            Map<K2, V> map = loader.apply(key);
            if (map == null) {
              // A loader returning null is replaced by an empty map, because a LoadingCache cannot
              // hold null and store needs a map to put into.
              map = Maps.newHashMap();
            }
            return map;
          }
        });
    this.entityIdGetter = entityIdGetter;
  }

  @Override
  public Optional<V> get(K1 ownerId, K2 entityId) {
    Map<K2, V> map = getMap(ownerId);
    return Optional.ofNullable(map.get(entityId));
  }

  @Override
  public List<V> getAll(K1 ownerId) {
    Map<K2, V> map = getMap(ownerId);
    return Lists.newArrayList(map.values());
  }

  @Override
  public V store(K1 ownerId, V entity) {
    Map<K2, V> map = getMap(ownerId);
    K2 entityId = entityIdGetter.apply(entity);
    // Returns the entity previously held under the same id, or null if there was none.
    return map.put(entityId, entity);
  }

  @Override
  public V remove(K1 ownerId, K2 entityId) {
    Map<K2, V> map = getMap(ownerId);
    return map.remove(entityId);
  }

  private Map<K2, V> getMap(K1 ownerId) {
    try {
      return cache.get(ownerId);
    } catch (ExecutionException e) {
      // A checked load failure is rethrown as an unchecked ErrorException that names the concrete
      // cache class.
      throw new ErrorException("Error load object in cache " + this.getClass(), e);
    }
  }
}
