/*
 * Stores one ViewInfo per group number in a Hashtable. Setting a view replaces the entry under the
 * write lock, and getCurrentViewInfoRWLock gives out that same lock for readers.
 */
package oracle.ias.cache.group;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps the current view of each group, under a read-write lock.
 */
class GroupManager {
    static final int SYSTEM_GROUP = 0;

    static class RWLock extends ReentrantReadWriteLock {
        void acquireReadLock() {
            readLock().lock();
        }

        void releaseReadLock() {
            readLock().unlock();
        }
    }

    private static final RWLock lock = new RWLock();
    private static final Hashtable views = new Hashtable();

    /**
     * The group number is not used, so every group shares one lock.
     */
    static RWLock getCurrentViewInfoRWLock(int group) {
        return lock;
    }

    static ViewInfo getCurrentViewInfo(int group) {
        return (ViewInfo) views.get(new Integer(group));
    }

    /**
     * ViewInfo finds this member's index when it is built, so the index is fixed for each stored
     * view.
     */
    static void setCurrentView(int group, View view) {
        lock.writeLock().lock();
        try {
            views.put(new Integer(group), new ViewInfo(view));
        } finally {
            lock.writeLock().unlock();
        }
    }
}
