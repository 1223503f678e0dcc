/*
 * Checks CacheSorter.sort against Collections.sort in reverse order, using a descending comparator
 * on random Vectors of lengths 0 through 39.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;
import org.junit.Test;

public class CacheSorterTest {
    @Test
    public void sortsVectorsOfEveryLengthWithTheCallersComparator() throws Exception {
        CacheInfoComp descending = (a, b) -> ((Integer) b).compareTo((Integer) a);
        // Seed 7 makes every run draw the same values, and values from 0 to 9 give many
        // duplicates.
        Random random = new Random(7);
        for (int n = 0; n < 40; n++) {
            Vector v = new Vector();
            for (int i = 0; i < n; i++)
                v.add(random.nextInt(10));
            ArrayList expected = new ArrayList(v);
            Collections.sort(expected, Collections.reverseOrder());
            CacheSorter.sort(v, descending);
            assertEquals(expected, v);
        }
    }
}
