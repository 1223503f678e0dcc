package oracle.ias.cache;

/**
 * Creates the objects of a pool; the pool's loader calls it for each object it needs.
 */
public interface PoolInstanceFactory {
    /**
     * Called once for each object that the pool's loader loads; each result becomes a separate
     * pooled object.
     */
    Object createInstance();
}
