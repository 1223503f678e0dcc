package oracle.ias.cache;

import java.util.Stack;

/**
 * Hands out cache handles and takes them back for reuse.
 */
class CacheHandleQ {
    private static final Stack free = new Stack();

    static CacheHandle getHandle() throws CacheException {
        synchronized (free) {
            // Reuses the handle released most recently, or makes a new one when none is free.
            return free.isEmpty() ? new CacheHandle() : (CacheHandle) free.pop();
        }
    }

    /**
     * Drops the handle's object and keeps it for reuse; a handle already kept is not kept twice,
     * so that it is never handed to two callers.
     */
    static void releaseHandle(CacheHandle handle) throws CacheException {
        synchronized (free) {
            // Drops the slot before keeping the handle, so a reused handle starts on no entry.
            handle.slot = null;
            if (!free.contains(handle)) free.push(handle);
        }
    }
}
