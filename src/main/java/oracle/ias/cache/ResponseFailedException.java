package oracle.ias.cache;

/**
 *  The response failed on a response message. This exception may occur when a response
 * message has been sent to a node and the node reported that the operation has failed.
 */

public class ResponseFailedException extends CacheException {
	/**
	 * Set only by the four-argument constructor. The other constructors leave it null, and
	 * getCacheName then returns null.
	 */
	private String cacheName;
/**
 * Constructs the exception. 
 */
public ResponseFailedException() {
	super();
}
/**
 * Constructs the exception. 
 * @param s the message string
 */
public ResponseFailedException(String s) {
	super(s);
}
/**
 * Constructs the exception. 
 * @param s the message string
 * @param detail the detail exception that occurred on the remote node
 */
public ResponseFailedException(String s, Exception detail) {
	super(s,detail);
}
/**
 * Constructs the exception. 
 * @param s the message string
 * @param detail the detail exception that occurred on the remote node
 * @param c the cache on which this exception occurred. 
 */
 public ResponseFailedException(String s, Exception detail,
				String c) {
	// detail is the failure reported by the remote node, and c names the cache where it occurred.
	super(s,detail);
	cacheName = c;
}
/**
 * retrives the name of the cache on which the response failed
 */
public String getCacheName() {
	return cacheName;
}
}
