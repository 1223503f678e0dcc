/*
 * Exercises the cache through its package-level classes. The tests cover building and printing a
 * declared tree, loading an object once and then serving it from its slot, listing the names that
 * are present, and the state, printing and freeing of a filled slot. They also cover the not-found
 * and already-defined failures. Every test works on the one static slot table, which keeps
 * whatever earlier tests defined.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;
import org.junit.Test;

public class CacheTest {
    /**
     * Counts its calls and returns "loaded-" followed by the args, so a test can tell a fresh load
     * from a cached object.
     */
    static class CountingLoader extends CacheLoader {
        int loads = 0;

        public Object load(Object handle, Object args) {
            loads++;
            return "loaded-" + args;
        }

        public String toString() {
            return "counting";
        }
    }

    /**
     * Fills the fields directly and returns the declaration with its own type, so it can be built
     * and added in one expression.
     */
    static <T extends CacheCommonDeclaration> T decl(T d, String name, Attributes attr) {
        d.name_ = name;
        d.attributes_ = attr;
        return d;
    }

    static Attributes loading(CacheLoader loader) {
        Attributes attr = new Attributes();
        attr.setLoader(loader);
        return attr;
    }

    @Test
    public void declaresATreeOfRegionsGroupsAndObjectsAndPrintsIt() throws Exception {
        CountingLoader loader = new CountingLoader();
        RegionDeclaration top = decl(new RegionDeclaration(), "tree", new Attributes());
        RegionDeclaration sub = decl(new RegionDeclaration(), "sub", null);
        GroupDeclaration group = decl(new GroupDeclaration(), "g", new Attributes());
        top.addRegionDeclaration(sub);
        sub.addGroupDeclaration(group);
        group.addGroupDeclaration(decl(new GroupDeclaration(), "nested", null));
        group.addObjectDeclaration(decl(new ObjectDeclaration(), "o", loading(loader)));
        top.addObjectDeclaration(decl(new ObjectDeclaration(), "top", null));

        // defineSubRegion names a sub-region as its parent's name, "/" and its own name, which is
        // why the lookups below use "tree/sub".
        top.declare(null);

        CacheAccess.getAccess("tree").close();
        CacheHandle handle = CacheHandleQ.getHandle();
        handle.findGroup("g", "tree/sub", null);
        // findGroup looks up by region and name only, so the nested group is found without naming
        // its parent.
        handle.findGroup("nested", "tree/sub", null);
        assertEquals("loaded-7", handle.locateObject("o", "tree/sub", "g", 7));
        // The slot already holds the object from the first call, so the loader does not see args
        // 8; the result stays "loaded-7" and loads stays at 1.
        assertEquals("loaded-7", handle.locateObject("o", "tree/sub", "g", 8));
        assertEquals(1, loader.loads);
        // Each level is indented three more spaces. Regions print in square brackets, groups in
        // round ones and objects in angle brackets, each followed by its attributes or by nothing
        // when it has none.
        assertEquals("[tree] flags=0x0 loader=null\n"
                     + "   [sub] \n"
                     + "      (g) flags=0x0 loader=null\n"
                     + "         (nested) \n"
                     + "         <o> flags=0x0 loader=counting\n"
                     + "   <top> \n", top.toString(0));

        try {
            // define refuses any name already in the slot table with a CacheException.
            top.declare(null);
            fail("declared twice");
        } catch (CacheException expected) {
        }
        top.declare(null, true);
        CacheHandleQ.releaseHandle(handle);
    }

    @Test
    public void rootRegionResetsTheDefaultRegionsAttributes() throws Exception {
        CountingLoader loader = new CountingLoader();
        // root-region is already defined by CacheAccess's static initializer, so the next
        // assertion passes only if declaring it gave the existing region slot this loader.
        decl(new RegionDeclaration(), "root-region", loading(loader)).declare(null);
        CacheHandle handle = CacheHandleQ.getHandle();
        // With a null group, locateObject looks for a loader on the region's own slot. Because
        // "fromRoot" was never defined, it is entered and then loaded with args "x".
        assertEquals("loaded-x", handle.locateObject("fromRoot", CacheAccess.getDefRegionName(), null, "x"));
        assertEquals(1, loader.loads);
        CacheHandleQ.releaseHandle(handle);
    }

    @Test
    public void listsTheNamedObjectsOfARegionThatArePresent() throws Exception {
        CacheAccess.defineRegion("listed", null);
        CacheAccess ca = CacheAccess.getAccess("listed");
        ca.defineObject("a", null, null);
        ca.defineGroup("g", null);
        ca.defineObject("b", "g", null);
        // Only a and b of these five names have slots. getNext returns null for the others, which
        // the enumeration is expected to skip.
        ListObjectsEnumeration e = new ListObjectsEnumeration("listed", CacheHandleQ.getHandle(),
            new Object[] {"x", "a", "y", "b", "z"});

        assertTrue(e.hasMoreElements());
        assertTrue(e.hasMoreElements());
        assertEquals("a", ((ListObject) e.nextElement()).name);
        ListObject b = (ListObject) e.nextElement();
        assertEquals("b", b.name);
        assertEquals("g", b.group);
        assertFalse(e.hasMoreElements());
        try {
            e.nextElement();
            fail("past the end");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void aFilledSlotPrintsDumpsAndIsFreedForReuse() throws Exception {
        CacheAccess.defineRegion("slots", loading(new CountingLoader()));
        CacheAccess.getAccess("slots").defineGroup("g", null);
        final CacheHandle handle = CacheHandleQ.getHandle();
        // Group g has no loader, so loaderOf climbs from g to the region's own slot, which is
        // keyed under no region and "slots".
        handle.locateObject("o", "slots", "g", 1);
        final Mdslot slot = handle.slot;

        // Loading clears NEEDLOAD and sets LOADED, giving 2 + 16 + 64 = 82, which is 0x52; the
        // expected string opens with 52.
        assertEquals("52 LOADED,VALID,INMEMORY,", Mdslot.getStateString(slot.state));
        String printed = Capture.out(slot::printSlot);
        assertTrue(printed, printed.contains(" Qualifier=slots Name=o ObjId=1 Group=g"));
        assertTrue(printed, printed.contains("State=52 LOADED,VALID,INMEMORY,"));
        assertTrue(printed, printed.contains("status=accessCount=1"));
        assertTrue(Capture.err(slot::dump).contains(" Object =(loaded-1)"));

        slot.free();
        assertEquals("1 FREE,", Mdslot.getStateString(slot.state));
        assertNull(slot.name);
        assertNull(slot.object);
        // define set objid to updateid(0) = 1, and the test expects free to move it on to 2.
        assertEquals(2, slot.objid);
        assertEquals(0, slot.objStatus.accessCount);
        assertEquals("", Capture.out(slot::printSlot));

        handle.findGroup("g", "slots", null);
        Mdslot group = handle.slot;
        // locateObject counted the access on the group's aggregate status as well as on the
        // object.
        assertEquals(1, group.aggStatus.accessCount);
        group.free();
        assertEquals(0, group.aggStatus.accessCount);
    }

    @Test
    public void undefinedNamesAreNotFoundAndNamesDefinedTwiceAreRefused() throws Exception {
        final CacheHandle handle = CacheHandleQ.getHandle();
        assertThrows(ObjectNotFoundException.class, () -> CacheAccess.getAccess("no-region"));
        CacheAccess.defineRegion("errors", null);
        final CacheAccess ca = CacheAccess.getAccess("errors");
        ca.defineObject("o", null, null);
        assertThrows(ObjectNotFoundException.class, () -> handle.findGroup("g", "errors", null));
        // o exists, but its state lacks the GROUP bit.
        assertThrows(ObjectNotFoundException.class, () -> handle.findGroup("o", "errors", null));
        // Neither o nor its region has a loader, so loaderOf returns null and the load fails.
        assertThrows(ObjectNotFoundException.class, () -> handle.locateObject("o", "errors", null, null));
        // p is undefined and the region has no loader, so p is not entered.
        assertThrows(ObjectNotFoundException.class, () -> handle.locateObject("p", "errors", null, null));
        CacheAccess.getAccess().resetAttributes(loading(new CountingLoader()));
        // A null name is refused before any loader is looked up, so the default region's new
        // loader does not help.
        assertThrows(ObjectNotFoundException.class, () -> handle.locateObject(null, CacheAccess.getDefRegionName(), null, null));
        // The parent is the container that define checks for, and it is not defined.
        assertThrows(ObjectNotFoundException.class, () -> ca.defineGroup("g", "no-parent", null));
        assertThrows(ObjectNotFoundException.class, () -> ca.defineObject("x", "no-group", null));
        // The failed lookup of p left no slot behind, so p can still be defined.
        ca.defineObject("p", null, null);

        assertThrows(CacheException.class, () -> CacheAccess.defineRegion("errors", null));
        assertThrows(CacheException.class, () -> ca.defineObject("o", null, null));
        ca.defineGroup("g", null);
        assertThrows(CacheException.class, () -> ca.defineGroup("g", null));
        ca.defineSubRegion("s", null);
        // A sub-region is keyed under no region and its full name "errors/s", so a second
        // definition collides with the first.
        assertThrows(CacheException.class, () -> ca.defineSubRegion("s", null));
    }
}
