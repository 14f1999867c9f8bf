/*
 * Implements generic soft-delete storage for a JPA model M by converting to and from a domain
 * object E through the subclass's modelToDomain, domainToModel and getType. Every operation runs
 * asynchronously through the base class's supplyAsync, most of them against the target that
 * findShard picks for the id. Rows are never deleted: remove sets the remove flag, getByValue
 * skips flagged rows, and create recycles a flagged row before inserting a new one.
 */
package ru.dordania.dbtool.repository;

import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import one.util.streamex.StreamEx;

import play.db.jpa.JPAApi;

import ru.dordania.dbtool.AbstractRepository;

import scala.concurrent.ExecutionContextExecutor;

public abstract class AbstractRepositoryImpl<E, M extends IPersistentEntity>
        extends AbstractRepository implements IRepository<E, M> {

    public AbstractRepositoryImpl(ExecutionContextExecutor executionContextExecutor, JPAApi jpaApi, Config config) {
        super(executionContextExecutor, jpaApi, config);
    }

    /**
     * Subclasses supply both conversions and the model class; getType's simple name is also used
     * as the entity name in create's JPQL strings.
     */
    protected abstract E modelToDomain(M model);
    protected abstract M domainToModel(E entity);
    protected abstract Class<M> getType();

    @Override
    public CompletionStage<E> create(E entity) {
        M newModel = domainToModel(entity);
        // Id 0 and a cleared flag mark the model as a fresh row; create later gives it a recycled
        // id or persists it as it is.
        newModel.setId(0);
        newModel.setRemove(false);

        // Reuse a soft-removed row if one exists, otherwise persist a new one
        return supplyAsync(em -> em
                .createQuery("select m from " + getType().getSimpleName() + " m where m.remove=true", getType())
                .setMaxResults(1)
                .getResultList()
        ).thenCompose(removed -> {
            if (removed.size() > 0) {
                M oldModel = removed.get(0);
                return supplyAsync(em -> {
                    // The remove=true condition makes the claim exclusive: if another caller has
                    // already changed the flag, this update affects zero rows and null is
                    // returned, so the next stage inserts instead.
                    int changed = em
                            .createQuery("update " + getType().getSimpleName() + " m set m.remove=null where m.id=:id and  m.remove=true")
                            .setParameter("id", oldModel.getId())
                            .executeUpdate()
                            ;
                    if (changed > 0) {
                        // The loaded instance is detached so that merge copies newModel's state,
                        // including remove=false, onto the recycled id.
                        em.detach(oldModel);
                        newModel.setId(oldModel.getId());
                        return em.merge(newModel);
                    }
                    return null;
                }, findShard(oldModel.getId()));
            } else {
                return CompletableFuture.completedFuture(null);
            }
        }).thenCompose(model -> {
            // A null model means no row was recycled, so a new one is persisted on the LAST
            // qualifier.
            if (model != null) {
                return CompletableFuture.completedFuture(model);
            }
            return supplyAsync(em -> {
                em.persist(newModel);
                return newModel;
            }, AbstractRepository.DBQualifier.LAST);
        }).thenApply(this::modelToDomain);
    }

    @Override
    public CompletionStage<E> get(long id) {
        // em.find returns null for an unknown id, and that null goes on to modelToDomain; a
        // soft-removed row is returned too, since the flag is not checked here.
        return supplyAsync(em -> {
            M model = em.find(getType(), id);
            return modelToDomain(model);
        }, findShard(id));
    }

    @Override
    public CompletionStage<List<E>> getByValue(Object ownerId, IColumnEnumerator columnEnumerator) {
        // Matches rows whose given attribute equals ownerId and whose remove flag is false; this
        // call passes no shard to supplyAsync.
        return supplyAsync(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<M> q = cb.createQuery(getType());
            Root<M> c = q.from(getType());
            Predicate p1 = cb.equal(c.get(columnEnumerator.getAttributeName()), ownerId);
            Predicate p2 = cb.equal(c.get("remove"), false);
            q.select(c).where(cb.and(p1, p2));
            List<M> models = em.createQuery(q).getResultList();
            return StreamEx.of(models).map(this::modelToDomain).toList();
        });
    }

    @Override
    public CompletionStage<List<E>> get(long... ids) {

        // Each get(id) starts inside the loop, and thenCombine appends results in argument order,
        // so ids 5, 3 give [e5, e3]; no ids give an empty list, and a repeated id repeats its
        // entry.
        CompletionStage<List<E>> result = CompletableFuture.completedFuture(Lists.newArrayList());

        for (long id : ids) {
            result = result.thenCombine(get(id), (list, e) -> { list.add(e); return list; });
        }

        return result;
    }

    @Override
    public CompletionStage<List<E>> get(Set<Long> ids) {

        // Same chaining as the varargs form; the list follows the set's iteration order.
        CompletionStage<List<E>> result = CompletableFuture.completedFuture(Lists.newArrayList());

        for (long id : ids) {
            result = result.thenCombine(get(id), (list, e) -> { list.add(e); return list; });
        }

        return result;
    }

    @Override
    public CompletionStage<Boolean> update(E entity, IColumnEnumerator<M>... fields) {

        // Only the listed fields are written, with values read from the converted model; the row
        // is matched by id alone, so a soft-removed row is updated too, and the result is true
        // when at least one row changed.
        M model = domainToModel(entity);
        return supplyAsync(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaUpdate<M> cu = cb.createCriteriaUpdate(getType());
            Root<M> root = cu.from(getType());

            for (IColumnEnumerator<M> field : fields) {
                cu.set(field.getAttributeName(), field.get(model));
            }

            cu.where(cb.equal(root.get("id"), model.getId()));
            int changed = em.createQuery(cu).executeUpdate();
            return changed > 0;
        }, findShard(model.getId()));
    }

    @Override
    public CompletionStage<E> merge(E entity) {

        M model = domainToModel(entity);
        // Because the flag is cleared, merging an entity also revives a row that was soft-removed.
        model.setRemove(false);

        return supplyAsync(em -> {
            M merged = em.merge(model);
            return modelToDomain(merged);
        }, findShard(model.getId()));
    }

    @Override
    public CompletionStage<Boolean> remove(long id) {

        return supplyAsync(em -> {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaUpdate<M> cu = cb.createCriteriaUpdate(getType());
            Root<M> root = cu.from(getType());

            // Soft delete: the row stays and only its flag is set; false means no row had this id.
            cu.set("remove", true);

            cu.where(cb.equal(root.get("id"), id));
            int changed = em.createQuery(cu).executeUpdate();
            return changed > 0;
        }, findShard(id));
    }

    @Override
    public CompletionStage<Boolean> remove(long... ids) {
        // Results are ANDed starting from true, so an empty argument yields true and one unmatched
        // id makes the whole result false; every remove starts regardless.
        CompletionStage<Boolean> result = CompletableFuture.completedFuture(true);

        for (long id : ids) {
            result = result.thenCombine(remove(id), (res, rem) -> res && rem);
        }

        return result;
    }

    @Override
    public CompletionStage<Boolean> remove(Set<Long> ids) {
        // Same ANDing as the varargs form, over the set's ids.
        CompletionStage<Boolean> result = CompletableFuture.completedFuture(true);

        for (long id : ids) {
            result = result.thenCombine(remove(id), (res, rem) -> res && rem);
        }

        return result;
    }

    @Override
    public CompletionStage<E> copy(long id) {
        // create resets the loaded entity's id and flag, so the copy lands on a recycled or new
        // row.
        return get(id).thenCompose(this::create);
    }

}
