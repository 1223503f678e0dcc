package oracle.ias.cache;

/**
 * The named group is not a pool.
 */
public class NotAPoolException extends CacheException {
    public NotAPoolException() {
        super();
    }

    /**
     * A CacheException subtype, so exceptionHandler passes it through unchanged.
     */
    public NotAPoolException(String s) {
        super(s);
    }
}
