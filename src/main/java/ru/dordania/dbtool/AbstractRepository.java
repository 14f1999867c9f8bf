/*
 * Base for JPA repositories spread over several databases whose names are the numeric keys under
 * the "jpa" config section. The constructor records the smallest and largest name and the full
 * list of names. The collection form of supplyAsync runs a function in a separate transaction on
 * every database in parallel and concatenates the results, while single-database forms pick a
 * database by name or by FIRST or LAST. findShard turns a primary id into a database name using
 * blocks of shardSize ids.
 */
package ru.dordania.dbtool;

import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import javax.persistence.EntityManager;

import one.util.streamex.StreamEx;

import play.db.jpa.JPAApi;

import ru.dordania.commons.exceptions.ServiceException;

import scala.concurrent.ExecutionContextExecutor;

public abstract class AbstractRepository {
    private final ExecutionContextExecutor defaultExecutor;
    private final JPAApi jpaApi;

    private final String last;
    private final String first;
    private final List<String> DBNames;
    /**
     * Each shard covers 10^12 consecutive ids.
     */
    private final long shardSize = 1000000000000L;

    public AbstractRepository(ExecutionContextExecutor defaultExecutor, JPAApi jpaApi, Config config) {
        this.defaultExecutor = defaultExecutor;
        this.jpaApi = jpaApi;

        // Every key under "jpa" must parse as an integer; with keys "1", "2" and "3", last becomes
        // "3" and first "1". An empty section throws ServiceException.
        last = StreamEx.of(config.getConfig("jpa").entrySet()).map(Map.Entry::getKey).map(Integer::valueOf)
            .max(Comparator.comparingInt(x -> x)).orElseThrow(() -> new ServiceException("JPA name not configured")).toString();
        first = StreamEx.of(config.getConfig("jpa").entrySet()).map(Map.Entry::getKey).map(Integer::valueOf)
            .min(Comparator.comparingInt(x -> x)).orElseThrow(() -> new ServiceException("JPA name not configured")).toString();
        // Names keep the config set's iteration order, not numeric order, and that order sets the
        // order of combined results.
        DBNames = Collections.unmodifiableList(StreamEx.of(config.getConfig("jpa").entrySet())
            .map(Map.Entry::getKey).toList());
    }

    private <T> T wrap(String db, Function<EntityManager, T> function) {
        return jpaApi.withTransaction(db, function);
    }

    private <T extends Collection> T wrapList(String db, Function<EntityManager, T> function) {
        return jpaApi.withTransaction(db, function);
    }

    protected String findShard(long primaryId) {
        // Integer division picks the block: ids 0 to 999999999999 give "1" and 1000000000000 gives
        // "2".
        return String.valueOf((primaryId / shardSize) + 1);
    }


    /**
     * Do not use this method!
     **/
    @Deprecated
    protected <T> List<T> supplySync(Function<EntityManager, Collection<T>> function) {
        // Runs each database's transaction one after another on the calling thread.
        List<T> result = Lists.newArrayList();
        for (String qualifier : DBNames) {
            result.addAll(wrapList(qualifier, function));
        }
        return result;
    }

    protected <T> CompletableFuture<List<T>> supplyAsync(Function<EntityManager, Collection<T>> function) {
        return supplyAsync(function, defaultExecutor);
    }

    protected <T> CompletableFuture<List<T>> supplyAsync(Function<EntityManager, Collection<T>> function, Executor executor) {
        // The future starts with an empty list made for this call, and each database's result is
        // appended to that list in place.
        CompletableFuture<List<T>> future = CompletableFuture.completedFuture(Lists.newArrayList());

        for (String qualifier : DBNames) {
            // Every database query is started in the loop before any result arrives; if one fails,
            // the combined future fails too.
            future = future.thenCombine(
                CompletableFuture.supplyAsync(() -> wrapList(qualifier, function), executor),
                (a, b) -> {a.addAll(b); return a;});
        }

        return future;
    }

    protected <T> CompletableFuture<T> supplyAsync(Function<EntityManager, T> function, String qualifier) {
        // The name is passed straight to JPA, so it should be a configured key such as the output
        // of findShard.
        return CompletableFuture.supplyAsync(() -> wrap(qualifier, function), defaultExecutor);
    }

    protected <T> CompletableFuture<T> supplyAsync(Function<EntityManager, T> function, DBQualifier qualifier) {
        return CompletableFuture.supplyAsync(() -> wrap(getDBName(qualifier), function), defaultExecutor);
    }

    private String getDBName(DBQualifier qualifier) {
        switch (qualifier) {
            case LAST:
                return last;
            case FIRST:
                return first;
            default:
                // Reached only if a constant is added to DBQualifier without a case here.
                throw new ServiceException("Unknown DBQualifier " + qualifier);
        }

    }

    protected enum DBQualifier {
        /**
         * LAST and FIRST mean the numerically largest and smallest configured database names.
         */
        LAST,
        FIRST
    }

}
