package oracle.ias.cache;

/**
 * Orders two cache entries for CacheSorter: negative, zero or positive as the first goes
 * before, with or after the second.
 */
interface CacheInfoComp {
    /**
     * The order must be consistent: if a goes before b, then b must go after a.
     */
    int compare(Object a, Object b) throws Exception;
}
