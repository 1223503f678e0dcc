package oracle.ias.cache;

/**
 * The loader of a pool group: creates each pooled object through the pool's factory.
 */
class PoolLoader extends CacheLoader {
    private final PoolMgr poolMgr;

    PoolLoader(PoolMgr poolMgr) {
        this.poolMgr = poolMgr;
    }

    /**
     * Ignores handle and args; every object comes from the pool's factory.
     */
    public Object load(Object handle, Object args) {
        return poolMgr.factory.createInstance();
    }
}
