package oracle.ias.cache;

/**
 * What the cache counts for a group: how often its objects were located.
 */
class AggregateStatus extends ObjectStatus {
    /**
     * Clearing a group's count sets it back to zero.
     */
    void clear() {
        reset();
    }
}
