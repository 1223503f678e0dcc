package oracle.ias.cache;

/**
 * The handle that a pooled object with affinity was returned with. The version moves on at each
 * reset, so an owner that kept an older version finds the object no longer its own.
 */
class AffinityObject {
    CacheHandle handle = null;
    int version = 0;
    private boolean inUse = false;

    boolean isInUse() {
        return inUse;
    }

    void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    CacheHandle getHandle() {
        return handle;
    }

    /**
     * Frees the object from its owner; a version that was saved before this call no longer equals
     * the current one.
     */
    void reset() {
        handle = null;
        inUse = false;
        version++;
    }
}
