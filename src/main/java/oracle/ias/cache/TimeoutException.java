package oracle.ias.cache;

/**
 * No reply came within the time given.
 */
public class TimeoutException extends CacheException {
    public TimeoutException() {
        super();
    }

    public TimeoutException(String s) {
        super(s);
    }
}
