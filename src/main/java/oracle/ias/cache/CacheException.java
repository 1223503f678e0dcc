package oracle.ias.cache;

/**
 * The base of all cache exceptions. An exception raised underneath (for example on a remote
 * node) is kept as the detail and can be had through getCause.
 */
public class CacheException extends Exception {
    public CacheException() {
        super();
    }

    public CacheException(String s) {
        super(s);
    }

    /**
     * Keeps detail as the cause, which lets exceptionHandler wrap non-cache exceptions without
     * losing them.
     */
    public CacheException(String s, Exception detail) {
        super(s, detail);
    }
}
