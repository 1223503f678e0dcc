package oracle.ias.cache;

/**
 * A child of a slot. Declared by Mdslot; the cache does not use it yet.
 */
class Child {
}
