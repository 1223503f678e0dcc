package oracle.ias.cache;

/**
 * The owner of a distributed object. Declared by Mdslot; the cache does not use it yet.
 */
class OwnerInfo {
}
