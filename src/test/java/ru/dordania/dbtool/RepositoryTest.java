/*
 * Exercises a sharded JPA repository over two persistence units, named "1" and "2" in the config
 * string, against a live database. startUnits must run first: it starts the JPA API, moves unit
 * 2's identity counter up to SHARD_2 so its ids fall in the second shard, and only then builds the
 * repository, whose constructor reads the static jpaApi. Both tests share that one repository and
 * database, so assertions about unit 2's rows use contains or containsAll rather than exact lists.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import one.util.streamex.StreamEx;

import org.junit.BeforeClass;
import org.junit.Test;

import play.db.jpa.DefaultJPAApi;
import play.db.jpa.DefaultJPAConfig;
import play.db.jpa.JPAApi;
import play.db.jpa.JPAEntityManagerContext;

import ru.dordania.dbtool.repository.AbstractRepositoryImpl;
import ru.dordania.dbtool.repository.IColumnEnumerator;
import ru.dordania.dbtool.repository.IPersistentEntity;

public class RepositoryTest {
    /**
     * First id of the second shard: findShard maps ids below it to unit "1" and ids from it upward
     * to unit "2".
     */
    private static final long SHARD_2 = 1000000000000L;
    /**
     * Maps shard keys to persistence unit names; the same pairs must be given to DefaultJPAConfig
     * in startUnits.
     */
    private static final Config CONFIG = ConfigFactory.parseString("jpa { 1 = unit1, 2 = unit2 }");
    private static JPAApi jpaApi;
    private static ItemRepository repository;

    /**
     * Used as both the persisted model and the domain object, so the repository's conversions
     * below just return their argument.
     */
    @Entity(name = "Item")
    public static class Item implements IPersistentEntity {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
        private Boolean remove;
        private long ownerId;
        private String name;

        public Item() {
        }

        Item(long ownerId, String name) {
            this.ownerId = ownerId;
            this.name = name;
        }

        @Override
        public void setId(long id) {
            this.id = id;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean isRemove() {
            // A row never flagged keeps remove null, which counts as not removed.
            return Boolean.TRUE.equals(remove);
        }

        @Override
        public void setRemove(boolean remove) {
            this.remove = remove;
        }
    }

    /**
     * getAttributeName and get must name the same field, one as the JPA attribute and one as the
     * value read from an item.
     */
    enum Column implements IColumnEnumerator<Item> {
        OWNER_ID, NAME;

        @Override
        public String getAttributeName() {
            return this == OWNER_ID ? "ownerId" : "name";
        }

        @Override
        public Object get(Item model) {
            return this == OWNER_ID ? model.ownerId : model.name;
        }
    }

    /**
     * Must be built after jpaApi is started, as the constructor passes the static field on.
     */
    static class ItemRepository extends AbstractRepositoryImpl<Item, Item> {
        ItemRepository() {
            super(TestSupport.EXECUTOR, jpaApi, CONFIG);
        }

        @Override
        protected Item modelToDomain(Item model) {
            return model;
        }

        @Override
        protected Item domainToModel(Item entity) {
            return entity;
        }

        @Override
        protected Class<Item> getType() {
            return Item.class;
        }

        /**
         * Runs without a qualifier; the first test expects names from both units in the result.
         */
        List<String> namesInAllUnits() {
            return supplySync(em -> em.createQuery("select i.name from Item i order by i.id", String.class).getResultList());
        }

        /**
         * The first test expects FIRST to reach unit "1" only and LAST to give the same rows as
         * unit "2".
         */
        CompletionStage<List<String>> namesIn(DBQualifier qualifier) {
            return supplyAsync(em -> em.createQuery("select i.name from Item i", String.class).getResultList(), qualifier);
        }
    }

    /**
     * Fails with a TimeoutException after ten seconds so a hung call cannot stall the suite.
     */
    private static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @BeforeClass
    public static void startUnits() {
        // The id restart below must run before any insert into unit 2, or new ids would fall below
        // SHARD_2 and findShard would map them to unit 1.
        jpaApi = new DefaultJPAApi(DefaultJPAConfig.of("1", "unit1", "2", "unit2"), new JPAEntityManagerContext()).start();
        // ids of unit "2" start where its shard starts
        jpaApi.withTransaction("2", em -> em.createNativeQuery("alter table Item alter column id restart with " + SHARD_2).executeUpdate());
        repository = new ItemRepository();
    }

    @Test
    public void unitsShardsAndQualifiers() throws Exception {
        // Boundary: 999999999999 maps to unit 1 and 1000000000000 to unit 2.
        assertEquals("1", repository.findShard(SHARD_2 - 1));
        assertEquals("2", repository.findShard(SHARD_2));
        Item first = new Item(1, "first");
        // first is written straight into unit 1, so its id is below SHARD_2, while create is
        // expected to put the next item in unit 2.
        jpaApi.withTransaction("1", em -> {
            em.persist(first);
            return null;
        });
        get(repository.create(new Item(1, "last")));
        assertEquals(ImmutableSet.of("first", "last"), StreamEx.of(get(repository.supplyAsync(
                em -> em.createQuery("select i.name from Item i", String.class).getResultList()))).toSet());
        assertTrue(repository.namesInAllUnits().containsAll(ImmutableSet.of("first", "last")));
        assertEquals(ImmutableList.of("first"), get(repository.namesIn(AbstractRepository.DBQualifier.FIRST)));
        assertTrue(get(repository.namesIn(AbstractRepository.DBQualifier.LAST)).contains("last"));
        // LAST and the unit name "2" are expected to select the same unit.
        assertEquals(get(repository.namesIn(AbstractRepository.DBQualifier.LAST)),
                get(repository.supplyAsync(em -> em.createQuery("select i.name from Item i", String.class).getResultList(), "2")));

        // a row of the first unit is updated there
        first.name = "first renamed";
        // update finds the unit from first's id, which is below SHARD_2, so the renamed row is
        // read back through FIRST.
        assertTrue(get(repository.update(first, Column.NAME)));
        assertEquals(ImmutableList.of("first renamed"), get(repository.namesIn(AbstractRepository.DBQualifier.FIRST)));
    }

    @Test
    public void createGetUpdateRemoveAndReuse() throws Exception {
        Item created = get(repository.create(new Item(50, "a")));
        // Created items take ids from unit 2's restarted counter.
        assertTrue(created.getId() >= SHARD_2);
        Item second = get(repository.create(new Item(50, "b")));
        assertEquals("a", get(repository.get(created.getId())).name);
        assertEquals(2, get(repository.get(created.getId(), second.getId())).size());
        assertEquals(2, get(repository.get(ImmutableSet.of(created.getId(), second.getId()))).size());

        created.name = "renamed";
        created.ownerId = 51;
        // Only NAME is listed, so the changed ownerId 51 is not written and the stored row keeps
        // 50.
        assertTrue(get(repository.update(created, Column.NAME)));
        Item read = get(repository.get(created.getId()));
        assertEquals("renamed", read.name);
        assertEquals(50, read.ownerId);

        // remove flags the row instead of deleting it: get still returns it with isRemove true,
        // and getByValue leaves it out, so owner 50 yields only "b".
        assertTrue(get(repository.remove(created.getId())));
        assertTrue(get(repository.get(created.getId())).isRemove());
        assertEquals(ImmutableSet.of("b"), StreamEx.of(get(repository.getByValue(50L, Column.OWNER_ID))).map(i -> i.name).toSet());
        assertEquals(ImmutableSet.of(), StreamEx.of(get(repository.getByValue(51L, Column.OWNER_ID))).toSet());

        // create is expected to reuse the flagged row's id, overwriting its name and clearing the
        // flag.
        Item reused = get(repository.create(new Item(50, "c")));
        assertEquals(created.getId(), reused.getId());
        Item stored = get(repository.get(created.getId()));
        assertEquals("c", stored.name);
        assertFalse(stored.isRemove());

        assertTrue(get(repository.remove(reused.getId(), second.getId())));
        // One id in the set has no row, so remove returns false.
        assertFalse(get(repository.remove(ImmutableSet.of(reused.getId(), SHARD_2 + 99999))));
        // merge of the flagged second item is expected to come back unflagged.
        Item restored = get(repository.merge(get(repository.get(second.getId()))));
        assertFalse(restored.isRemove());

        // reused is flagged again at this point, and copy of second is expected to take that freed
        // id along with the name "b".
        Item copy = get(repository.copy(second.getId()));
        assertEquals(reused.getId(), copy.getId());
        assertEquals("b", get(repository.get(copy.getId())).name);
        // An id with no row gives null, not an exception.
        assertNull(get(repository.get(SHARD_2 + 99999)));
    }
}
