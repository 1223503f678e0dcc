package oracle.ias.cache;

/**
 * The named region, group or object is not defined in the cache.
 */
public class ObjectNotFoundException extends CacheException {
    public ObjectNotFoundException() {
        super();
    }

    /**
     * CacheHandle.notFound builds its message as Object not found: "name".
     */
    public ObjectNotFoundException(String s) {
        super(s);
    }
}
