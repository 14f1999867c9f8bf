/*
 * Tests the owner-keyed in-memory cache: each owner's map comes from the loader, and store derives
 * the key from the value through String::length.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.dordania.dbtool.cache.AbstractInMemoryCache;

public class InMemoryCacheTest {

    @Test
    public void ownerMapsFromLoader() {
        AtomicInteger loads = new AtomicInteger();
        AbstractInMemoryCache<Long, Integer, String> cache = new AbstractInMemoryCache<Long, Integer, String>(60, owner -> {
            loads.incrementAndGet();
            // Owner 0 loads as null, which the cache turns into an empty map.
            if (owner == 0L) {
                return null;
            }
            Map<Integer, String> map = Maps.newHashMap();
            map.put(1, "a");
            return map;
        }, String::length) { };

        assertEquals("a", cache.get(7L, 1).get());
        assertTrue(cache.getAll(0L).isEmpty());
        // One load per owner, for 7 and 0; none of the calls below reload.
        assertEquals(2, loads.get());

        // store returns the previous value under the same key; "bb" and "cc" both have length 2,
        // so the second replaces the first.
        assertNull(cache.store(0L, "bb"));
        assertEquals("bb", cache.store(0L, "cc"));
        assertEquals("cc", cache.get(0L, 2).get());
        cache.getAll(7L).clear();
        // getAll hands out a copy, so clearing it leaves the cached entry in place.
        assertEquals(1, cache.getAll(7L).size());

        assertEquals("a", cache.remove(7L, 1));
        assertFalse(cache.get(7L, 1).isPresent());
        // remove returns the dropped value and, like get, uses the already loaded map.
        assertEquals(2, loads.get());
    }
}
