package oracle.ias.cache;

/**
 * A remote node reported the object as invalid.
 */
public class InvalidObjectException extends CacheException {
    public InvalidObjectException() {
        super();
    }

    /**
     * A CacheException subtype, so exceptionHandler passes it through unchanged.
     */
    public InvalidObjectException(String s) {
        super(s);
    }
}
