package oracle.ias.cache;

/**
 * What the cache counts for an object: how often it was located.
 */
class ObjectStatus {
    int accessCount = 0;

    /**
     * Sets the count back to zero, as the count of a freed slot shows.
     */
    void reset() {
        accessCount = 0;
    }

    public String toString() {
        return "accessCount=" + accessCount;
    }
}
