package oracle.ias.cache.group;

/**
 * A failure in the group's communication, such as a stream that breaks off a packet.
 */
public class GroupException extends Exception {
    public GroupException(String s) {
        super(s);
    }

    /**
     * Keeps detail as the cause, so getCause returns it.
     */
    public GroupException(String s, Exception detail) {
        super(s, detail);
    }
}
