/*
 * Runs JPA work asynchronously, each call inside a transaction on one named database. The
 * constructor reads the keys under the "jpa" config as database names. Subclasses choose a
 * database either by name, such as the one from findShard, or by FIRST/LAST, and pass an
 * EntityManager function to supplyAsync.
 */
package ru.dordania.dbtool;

import com.typesafe.config.Config;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.persistence.EntityManager;

import one.util.streamex.StreamEx;

import play.db.jpa.JPAApi;

import ru.dordania.commons.exceptions.ServiceException;

public abstract class Repository {

    private final DatabaseExecutionContext databaseExecutionContext;

    private final JPAApi jpaApi;

    private final String last;
    private final String first;
    private final List<String> DBNames;
    private long shardSize;

    public Repository(DatabaseExecutionContext databaseExecutionContext, JPAApi jpaApi, Config config, long shardSize) {
        this.databaseExecutionContext = databaseExecutionContext;
        this.jpaApi = jpaApi;
        // Keys compare as integers: with keys 1, 2 and 10, last is "10" and first is "1". A key
        // that is not an integer throws NumberFormatException, and an empty section throws
        // ServiceException.
        this.last = StreamEx.of(config.getConfig("jpa").entrySet())
                .map(Map.Entry::getKey)
                .map(Integer::valueOf)
                .max(Comparator.comparingInt(x -> x))
                .orElseThrow(() -> new ServiceException("JPA name not configured"))
                .toString();
        this.first = StreamEx.of(config.getConfig("jpa").entrySet())
                .map(Map.Entry::getKey)
                .map(Integer::valueOf)
                .min(Comparator.comparingInt(x -> x))
                .orElseThrow(() -> new ServiceException("JPA name not configured"))
                .toString();
        // Names keep the config's iteration order without sorting, and callers cannot change the
        // list.
        this.DBNames = Collections.unmodifiableList(StreamEx.of(config.getConfig("jpa").entrySet())
                .map(Map.Entry::getKey)
                .toList());
        this.shardSize = shardSize;
    }

    private <T> T wrap(String db, Function<EntityManager, T> function) {
        return jpaApi.withTransaction(db, function);
    }

    // Shards are numbered from 1, each holding shardSize consecutive account ids.
    protected String findShard(long accountId) {
        // Integer division: with shardSize 1000, account 2500 maps to shard "3". A shardSize of
        // zero throws ArithmeticException.
        return String.valueOf(accountId / shardSize + 1);
    }

    protected <T> CompletableFuture<T> supplyAsync(Function<EntityManager, T> function, String qualifier) {
        // Runs on the database executor, so the blocking transaction stays off the caller's
        // thread. An exception from the function completes the future exceptionally.
        return CompletableFuture.supplyAsync(
                () -> wrap(qualifier, function),
                databaseExecutionContext);
    }

    protected <T> CompletableFuture<T> supplyAsync(Function<EntityManager, T> function, DBQualifier qualifier) {
        return CompletableFuture.supplyAsync(
                () -> wrap(getDBName(qualifier), function),
                databaseExecutionContext);
    }

    private String getDBName(DBQualifier qualifier) {
        // A null qualifier throws NullPointerException at this switch.
        switch (qualifier) {
            case LAST:
                return last;
            case FIRST:
                return first;
            default:
                throw new ServiceException("Unknown DBQualifier " + qualifier);
        }
    }

    protected enum DBQualifier {
        LAST, FIRST
    }

    public List<String> getDBNames() {
        return DBNames;
    }
}
