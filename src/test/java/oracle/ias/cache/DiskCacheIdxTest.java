/*
 * Checks an index file shared through the file system, using two DiskCacheIdx objects opened on
 * the same file in a temporary folder. One side claims free entries and writes headers. The other
 * sees that an update is needed and walks the changed entries in order. The writer then fills the
 * index until it grows, and finally resets it.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCacheIdxTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void indexIsWrittenSeenByAnotherProcessGrownAndReset() throws Exception {
        String path = dir.getRoot().getPath();
        final DiskCacheIdx mine = new DiskCacheIdx(path, "cache.idx", 4);
        DiskCacheIdx theirs = new DiskCacheIdx(path, "cache.idx", 4);
        assertFalse(theirs.updateNeeded());

        assertEquals(0, mine.findFree(0));
        mine.writeHeader(0, 7);
        assertEquals(1, mine.findFree(0));
        mine.writeHeader(1, 9);
        // Per the printIndex assertion below, instance 70 shows in the second printed record at
        // position 6, after six zeros.
        mine.writeHeader(70, 5); // record 1, entry 6

        assertTrue(theirs.updateNeeded());
        // gidxInst counts the three headers written so far.
        assertEquals(3, theirs.gidxInst);
        assertEquals(0, theirs.findNextUpdate(0));
        assertEquals(1, theirs.findNextUpdate(1));
        assertEquals(70, theirs.findNextUpdate(2));
        // A negative result means nothing changed past 71, and reading every change clears
        // updateNeeded.
        assertTrue(theirs.findNextUpdate(71) < 0);
        assertFalse(theirs.updateNeeded());

        String printed = Capture.err(mine::printIndex);
        assertTrue(printed, printed.startsWith("4 3||2| 7 9 0"));
        assertTrue(printed, printed.contains("\n4 0||1| 0 0 0 0 0 0 5 0"));
        assertEquals(printed, Capture.err(mine::dumpIndex));

        // Every instance from 2 to 511 is claimed except 70, which is already in use, so all 512
        // entries of the 8-unit index are full.
        for (int inst = 2; inst < 512; inst++) {
            if (inst != 70) mine.writeHeader(mine.findFree(inst), 1);
        }
        assertEquals(8, mine.length());
        assertEquals(512, mine.findFree(0));
        assertEquals(16, mine.length());
        // The file holds 223 bytes per unit of length(), so doubling to 16 units gives 16 × 223 =
        // 3568 bytes.
        assertEquals(16 * 223, new File(path, "cache.idx").length()); // the new block follows the old

        // reset shrinks the index back to 8 units and frees every entry, but the file stays on
        // disk.
        mine.reset();
        assertEquals(8, mine.length());
        assertEquals(0, mine.findFree(0));
        assertEquals("", Capture.err(mine::printIndex));
        assertTrue(new File(path, "cache.idx").exists());
        mine.close();
        theirs.close();
    }
}
