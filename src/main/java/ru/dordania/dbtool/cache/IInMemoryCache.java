/*
 * Synchronous cache contract grouping entities by owner key and entity id; store and remove return
 * the entity previously held.
 */
package ru.dordania.dbtool.cache;

import java.util.List;
import java.util.Optional;

public interface IInMemoryCache<K1, K2, V> {

  Optional<V> get(K1 ownerId, K2 entityId);

  List<V> getAll(K1 ownerId);

  V store(K1 ownerId, V entity);

  V remove(K1 ownerId, K2 entityId);
}
