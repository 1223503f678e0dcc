/*
 * Enumerates the non-null results of handle.getNext(entry, region) for each entry of list in
 * order, skipping entries that yield null. The returned flag is false while object holds a fetched
 * element not yet handed out; hasMoreElements() fetches ahead into it, and nextElement() hands it
 * out or fetches the next one itself.
 */
package oracle.ias.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ListObjectsEnumeration implements Enumeration {

    CacheHandle handle;
    String      region;
    Object [] list;
    boolean returned; 
    int next = 0;
    ListObject    object;

    ListObjectsEnumeration( String region,
                       CacheHandle handle, Object [] list) {
        this.handle= handle;
        this.list = list;
        this.region = region;
        next = 0;
        returned = true;
    }

    /**
     * Repeated calls without nextElement() do not advance, since returned stays false.
     */
    public boolean hasMoreElements() {
        if (!returned)  return true;

        while (next < list.length) {
            object = handle.getNext(list[next], region);
            next++;
            if (object != null) {
                returned = false;
                return true;
            }
        }
        return false;
    }

    public Object nextElement() {
        if (!returned) {
            returned =true;
            return object;
        }
        while (next < list.length) {
            object = handle.getNext(list[next], region);
            next++;
            if (object != null) {
                returned= true;
                return object;
            }
        }
        throw new NoSuchElementException();
    }


}
