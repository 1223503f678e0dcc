package oracle.ias.cache;

/**
 * A null name was given for a region, group, object or pool.
 */
public class NullObjectNameException extends CacheException {
    public NullObjectNameException() {
        super();
    }

    /**
     * A CacheException subtype; catch it before CacheException to tell it apart.
     */
    public NullObjectNameException(String s) {
        super(s);
    }
}
