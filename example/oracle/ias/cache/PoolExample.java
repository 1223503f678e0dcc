/*
 * Builds a region named example holding a group buffers, makes a pool in that group whose factory
 * creates StringBuffers numbered from 1, and takes and returns objects through three handles on
 * the pool.
 */
package oracle.ias.cache;

/**
 * Defines a region and a group, creates a pool of numbered buffers under it, and takes, returns
 * and takes again its objects.
 */
public class PoolExample {
    public static void main(String[] args) throws Exception {
        // getAccess throws ObjectNotFoundException unless the region has been defined first.
        CacheAccess.defineRegion("example", null);
        CacheAccess region = CacheAccess.getAccess("example");
        region.defineGroup("buffers", null);
        // Closing gives the handle back to CacheHandleQ; the region and its group stay defined.
        region.close();

        PoolInstanceFactory factory = new PoolInstanceFactory() {
            int made = 0;

            public Object createInstance() {
                // The pre-increment makes the first instance buffer-1, the next buffer-2.
                return new StringBuffer("buffer-" + (++made));
            }
        };
        PoolAccess.createPool("example", "buffers", "pool", factory, null, 1, 2);

        PoolAccess first = PoolAccess.getPool("example", "pool");
        PoolAccess second = PoolAccess.getPool("example", "pool");
        System.out.println("first got  " + first.get());
        System.out.println("second got " + second.get());
        first.returnToPool();
        PoolAccess third = PoolAccess.getPool("example", "pool");
        System.out.println("third got  " + third.get() + " (returned by first)");
        second.release();
        third.release();
        first.close();
        second.close();
        third.close();
    }
}
