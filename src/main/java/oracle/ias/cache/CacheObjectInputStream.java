package oracle.ias.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads objects that a node of the region named by the qualifier serialized.
 */
class CacheObjectInputStream extends ObjectInputStream {
    /**
     * Reads like a plain ObjectInputStream; the qualifier names the region the objects came from.
     */
    CacheObjectInputStream(InputStream in, String qualifier) throws IOException {
        super(in);
    }
}
