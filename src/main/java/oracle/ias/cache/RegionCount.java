package oracle.ias.cache;

/**
 * An object count of a region. Declared by Mdslot; the cache does not use it yet.
 */
class RegionCount {
}
