package oracle.ias.cache;

/**
 * Is told of events on a cached object. Declared by Mdslot; the cache raises no events yet.
 */
public interface CacheEventListener {
}
