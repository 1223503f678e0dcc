/*
 * Tests object pools built on cache regions, using factories that count the instances they make.
 * Each test defines its own region holding a group "g" and then creates pool "p" in that group.
 * Several PoolAccess handles then compete for the pool's objects. The tests cover reuse,
 * exhaustion, handle bookkeeping in CacheHandleQ, affinity that binds an object to its last user,
 * and the exception types that creation and lookup throw.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class PoolTest {
    /**
     * Incremented by region() so each test gets a new region name: pools0, pools1 and so on.
     */
    static int regions = 0;

    static class CountingFactory implements PoolInstanceFactory {
        /**
         * Counts createInstance calls, which also numbers the instances "instance-1", "instance-2"
         * and so on.
         */
        int made = 0;

        public Object createInstance() {
            return new StringBuffer("instance-" + (++made));
        }
    }

    static class AffinityFactory extends CountingFactory implements PoolAffinityFactory {
        boolean release = false;

        /**
         * The test flips release to decide when the pool may hand the object to another caller.
         */
        public boolean affinityRelease(Object instance) {
            return release;
        }
    }

    /** Defines a new region with a group "g" and returns its name. */
    static String region() throws CacheException {
        String name = "pools" + (regions++);
        CacheAccess.defineRegion(name, null);
        CacheAccess ca = CacheAccess.getAccess(name);
        ca.defineGroup("g", null);
        ca.close();
        return name;
    }

    @Test
    public void poolHandsOutTakesBackAndReleasesItsObjects() throws Exception {
        String r = region();
        CountingFactory factory = new CountingFactory();
        // The last two arguments act as lower and upper bounds: one instance is made at creation,
        // and a third concurrent get fails once two are out.
        PoolAccess.createPool(r, "g", "p", factory, null, 1, 2);
        assertEquals(1, factory.made);

        PoolAccess a = PoolAccess.getPool(r, "p");
        PoolAccess b = PoolAccess.getPool(r, "p");
        PoolAccess c = PoolAccess.getPool(r, "p");
        Object x = a.get();
        assertNotSame(x, b.get());
        assertThrows(NoObjectAvailableException.class, c::get);
        a.returnToPool();
        // The instance a returned goes to c, and made stays 2, so it is reused and not rebuilt.
        assertSame(x, c.get());
        assertEquals(2, factory.made);

        b.release();
        a.close(); // its handle went back with returnToPool already
        // If close had given back a's handle a second time, the queue would hold it twice and two
        // of these calls could return the same object.
        CacheHandle h1 = CacheHandleQ.getHandle();
        CacheHandle h2 = CacheHandleQ.getHandle();
        CacheHandle h3 = CacheHandleQ.getHandle();
        assertTrue(h1 != h2 && h2 != h3 && h1 != h3);

        PoolAccess d = PoolAccess.getPool(r, "p"); // a handle given back is neither used nor given back again
        d.get();
        d.returnToPool();
        // Takes the handle that returnToPool put in the queue, so d's later release and close must
        // each use a different one.
        CacheHandle taken = CacheHandleQ.getHandle();
        d.get();
        d.release();
        CacheHandle taken2 = CacheHandleQ.getHandle();
        d.close();
        // taken2 differs from taken, so d did not reuse the handle it gave up, and the next handle
        // differs from taken2, so close did not give it back twice.
        assertTrue(taken2 != taken && CacheHandleQ.getHandle() != taken2);
        assertNotNull(PoolAccess.getPool(r, "p").get());
    }

    @Test
    public void affinityGivesAnObjectBackToItsOwnerUntilTheFactoryLetsItGo() throws Exception {
        String r = region();
        AffinityFactory factory = new AffinityFactory();
        // The lower bound is 0, so nothing is made until the first get, and the upper bound 1
        // leaves a single object to fight over.
        PoolAccess.createPool(r, "g", "p", factory, null, 0, 1);
        PoolAccess owner = PoolAccess.getPool(r, "p");
        PoolAccess other = PoolAccess.getPool(r, "p");

        Object x = owner.get();
        owner.returnToPool();
        // With affinity, the returned object goes back to its last holder, and other is refused
        // even though the object is idle.
        assertSame(x, owner.get());
        assertThrows(NoObjectAvailableException.class, other::get);
        owner.returnToPool();
        assertThrows(NoObjectAvailableException.class, other::get);

        // Once affinityRelease answers true, the idle object goes to other, and owner is refused
        // because the bound of 1 is reached.
        factory.release = true;
        assertSame(x, other.get());
        assertThrows(NoObjectAvailableException.class, owner::get);
        assertEquals(1, factory.made);
    }

    @Test
    public void poolErrorsReachTheCallerAsTheirOwnTypes() throws Exception {
        final String r = region();
        final CountingFactory f = new CountingFactory();
        // A negative lower bound, an upper bound of 0, and a lower bound above the upper bound are
        // all rejected before the factory is called, as the count of 0 below shows.
        assertThrows(InvalidArgumentException.class, () -> PoolAccess.createPool(r, "g", "p", f, null, -1, 2));
        assertThrows(InvalidArgumentException.class, () -> PoolAccess.createPool(r, "g", "p", f, null, 0, 0));
        assertThrows(InvalidArgumentException.class, () -> PoolAccess.createPool(r, "g", "p", f, null, 3, 2));
        assertThrows(NullObjectNameException.class, () -> PoolAccess.createPool(null, "g", "p", f, null, 1, 2));
        assertThrows(NullObjectNameException.class, () -> PoolAccess.getPool(r, null));
        // "g" exists but is a group, not a pool.
        assertThrows(NotAPoolException.class, () -> PoolAccess.getPool(r, "g"));
        assertThrows(ObjectNotFoundException.class, () -> PoolAccess.getPool(r, "none"));
        assertThrows(ObjectNotFoundException.class, () -> PoolAccess.createPool(r, "none", "p", f, null, 1, 2));
        assertEquals(0, f.made);

        CacheAccess.getAccess().defineGroup("poolErrors", null);
        // Uses the default region, which the one-argument getPool searches. f has made nothing
        // yet, so its first instance is "instance-1".
        PoolAccess.createPool(CacheAccess.getDefRegionName(), "poolErrors", "defaultPool", f, null, 0, 1);
        assertEquals("instance-1", PoolAccess.getPool("defaultPool").get().toString());
    }
}
