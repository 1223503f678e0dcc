package oracle.ias.cache;

/**
 * Creates an object that is not yet in the cache. It is named in the attributes of the object,
 * of its group or of its region, and called when the object is first located.
 */
public abstract class CacheLoader {
    /**
     * @param handle the handle that locates the object
     * @param args   the load arguments the caller gave
     * @return the object to cache
     */
    public abstract Object load(Object handle, Object args) throws CacheException;
}
