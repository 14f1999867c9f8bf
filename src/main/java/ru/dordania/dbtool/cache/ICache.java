/*
 * Asynchronous cache contract: entities are read by id or per owner as an id-keyed map. An owner's
 * id list is kept separately through getIds, storeIds and storeId, and remove drops both an entity
 * and its id from the owner.
 */
package ru.dordania.dbtool.cache;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;

public interface ICache<T> {

  CompletionStage<Optional<T>> get(long entityId);

  CompletionStage<Map<Long, T>> getAll(long ownerId);

  CompletionStage<Void> store(T entity);

  CompletionStage<Set<Long>> getIds(long ownerId);

  CompletionStage<Void> storeIds(long ownerId, Set<Long> entityIds);

  CompletionStage<Void> remove(long ownerId, long entityId);

  CompletionStage<Void> storeId(long ownerId, long entityId);
}
