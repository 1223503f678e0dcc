package oracle.ias.cache;

/**
 * An argument is out of its range.
 */
public class InvalidArgumentException extends CacheException {
    public InvalidArgumentException() {
        super();
    }

    /**
     * A CacheException subtype; catch it before CacheException to tell it apart.
     */
    public InvalidArgumentException(String s) {
        super(s);
    }
}
