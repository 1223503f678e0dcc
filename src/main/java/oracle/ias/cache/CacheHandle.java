package oracle.ias.cache;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Works on the entries of the cache for one caller at a time and stays on the entry it last
 * found. Every entry is an Mdslot, kept under its region and name; a region's own slot is kept
 * under no region and the region's name.
 */
class CacheHandle {
    // state bits, named by Mdslot.getStateString
    static final long NEEDLOAD = 1L << 3;
    /**
     * A loaded object's state is 2 + 16 + 64 = 82 (0x52) once NEEDLOAD has been cleared.
     */
    static final long LOADED   = (1L << 1) | (1L << 4) | (1L << 6); // LOADED, VALID, INMEMORY
    static final long GROUP    = 1L << 7;
    static final long REGION   = 1L << 28;

    /**
     * List keys compare by content, so a new Arrays.asList with equal elements finds the entry.
     */
    private static final Hashtable slots = new Hashtable();

    private final ObjectReq req = new ObjectReq();
    Mdslot slot; // the entry this handle is on, null when released

    /**
     * Gives the next id. A new slot starts at updateid(0) = 1.
     */
    static long updateid(long objid) {
        return objid + 1;
    }

    /**
     * Returns the slot of name in region, or the region's own slot when name is null.
     */
    static Mdslot get(String region, Object name) {
        return (Mdslot) slots.get(name == null ? Arrays.asList(null, region)
                                               : Arrays.asList(region, name));
    }

    /**
     * Enters a new slot for the request: a region when its qualifier is null, else an entry of
     * that region under the group it names (its top level when none). The region and the group
     * must stand and the name must not.
     */
    static Mdslot define(ObjectReq r) throws CacheException {
        // Lookup and insert happen under one lock, so two callers cannot both define the same
        // name.
        synchronized (slots) {
            if (r.qualifier != null) {
                Mdslot container = get(r.qualifier, r.group);
                // The container must be a group or a region slot; an object slot is refused. A
                // null group checks the region slot itself.
                if ((container == null) || ((container.state & (GROUP | REGION)) == 0))
                    throw notFound(r.group == null ? r.qualifier : r.group);
            }
            // A name that already stands is refused, so nothing is defined twice.
            if (get(r.qualifier, r.name) != null)
                throw new CacheException(CacheInternal.EXP_OBJEXISTS + ": \"" + r.name + "\"");
            Mdslot s = new Mdslot();
            s.name = r.name;
            s.qualifier = r.qualifier;
            s.group = r.group;
            // With a null group the parent is null too, which makes loaderOf step straight to the
            // region slot.
            s.parent = r.group;
            s.state = r.type;
            s.objid = updateid(0);
            if (r.attr != null) s.loader = r.attr.getLoader();
            // Only a group gets an aggregate count; locateObject adds to it for every object in
            // that group.
            if (r.type == GROUP) s.aggStatus = new AggregateStatus();
            slots.put(Arrays.asList(r.qualifier, r.name), s);
            return s;
        }
    }

    static ObjectNotFoundException notFound(Object name) {
        return new ObjectNotFoundException(CacheInternal.EXP_OBJNOTFOUND + ": \"" + name + "\"");
    }

    /**
     * The loader of the slot, else of the groups that hold it, else of its region; null when
     * none of them has one.
     */
    private static CacheLoader loaderOf(Mdslot s) {
        // Climbs from the object through its parent groups to the region. A region slot has no
        // qualifier, so the climb stops there.
        while ((s != null) && (s.loader == null))
            s = (s.qualifier == null) ? null : get(s.qualifier, s.parent);
        return (s == null) ? null : s.loader;
    }

    void createGroup(String name, String region, String qualifier, String parent,
                     Attributes attr) throws CacheException {
        // A group's container is its parent group, or the region's top level when parent is null.
        req.set(GROUP, name, region, parent, null, 0, this, parent);
        req.attr = attr;
        slot = define(req);
    }

    void findGroup(String name, String region, String qualifier) throws CacheException {
        Mdslot s = get(region, name);
        // An object slot under the same name is not a group, so it counts as not found.
        if ((s == null) || ((s.state & GROUP) == 0))
            throw notFound(name);
        slot = s;
    }

    void setPoolMgr(PoolMgr poolMgr) {
        // The handle must first be on a group through createGroup or findGroup, or slot is null.
        slot.poolMgr = poolMgr;
    }

    PoolMgr getPoolMgr() {
        return slot.poolMgr;
    }

    /**
     * Returns the object, loading it first when it is not yet cached. An object that was never
     * defined is entered under its group when a loader can create it.
     */
    Object locateObject(Object name, String region, String group, Object args)
        throws CacheException {
        Mdslot s;
        // A null name is never found. An undefined name is entered only when its group, or a level
        // above it, has a loader.
        synchronized (slots) {
            s = (name == null) ? null : get(region, name);
            if (s == null) {
                if ((name == null) || (loaderOf(get(region, group)) == null))
                    throw notFound(name);
                req.set(NEEDLOAD, name, region, group, args, 0, this, group);
                s = define(req);
            }
        }
        // Loads under the slot's own lock, so each slot is loaded only once. Later calls get the
        // cached object whatever their args: args 7 and then 8 both return loaded-7.
        synchronized (s) {
            if (s.object == null) {
                CacheLoader loader = loaderOf(s);
                if (loader == null) throw notFound(name);
                s.object = loader.load(this, args);
                // Clears NEEDLOAD and sets the loaded bits, so state 8 becomes 82.
                s.state = (s.state & ~NEEDLOAD) | LOADED;
            }
            s.objStatus.accessCount++;
        }
        // Counts the access on the group as well; an object at the region's top level has no group
        // to count.
        if (s.group != null) get(region, s.group).aggStatus.accessCount++;
        // The handle stays on the entry it just located.
        slot = s;
        return s.object;
    }

    Object getObject() {
        // Null once the handle has been released.
        return (slot == null) ? null : slot.object;
    }

    /**
     * Null for a null or undefined name, which lets a listing skip names that are not in the
     * region.
     */
    ListObject getNext(Object name, String region) {
        Mdslot s = (name == null) ? null : get(region, name);
        return (s == null) ? null : new ListObject(s.name, s.group, s.object);
    }
}
