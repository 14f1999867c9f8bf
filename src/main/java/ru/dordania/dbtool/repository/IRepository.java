/*
 * Asynchronous repository contract over a domain type E backed by a persistent model M; every
 * method returns a CompletionStage, batch forms take varargs or a Set of ids, and removal and
 * copying work by id.
 */
package ru.dordania.dbtool.repository;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionStage;

public interface IRepository<E, M extends IPersistentEntity> {

    CompletionStage<E> create(E entity);

    CompletionStage<E> get(long id);

    CompletionStage<List<E>> getByValue(Object ownerId, IColumnEnumerator columnEnumerator);

    CompletionStage<List<E>> get(long ...ids);

    CompletionStage<List<E>> get(Set<Long> ids);

    CompletionStage<Boolean> update(E entity, IColumnEnumerator<M> ...fields);

    CompletionStage<E> merge(E entity);

    CompletionStage<Boolean> remove(long id);

    CompletionStage<Boolean> remove(long ...ids);

    CompletionStage<Boolean> remove(Set<Long> ids);

    CompletionStage<E> copy(long id);
}
