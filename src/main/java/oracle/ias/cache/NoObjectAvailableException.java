package oracle.ias.cache;

/**
 * Every object of the pool is in use.
 */
public class NoObjectAvailableException extends CacheException {
    public NoObjectAvailableException() {
        super();
    }

    /**
     * A CacheException subtype; catch it before CacheException to tell it apart.
     */
    public NoObjectAvailableException(String s) {
        super(s);
    }
}
