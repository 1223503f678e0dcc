package oracle.ias.cache;

/**
 * The capacity policy of a region. Declared by Mdslot; the cache does not use it yet.
 */
class CapacityPolicy {
}
