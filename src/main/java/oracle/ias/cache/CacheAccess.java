package oracle.ias.cache;

/**
 * Gives access to one region of the cache, where its groups and objects are defined. A region
 * is opened with getAccess and released with close.
 */
public class CacheAccess {
    private static final String DEF_REGION = "root-region";

    static {
        try {
            defineRegion(DEF_REGION, null);
        } catch (CacheException e) {
            CacheInternal.exceptionLog(DEF_REGION, e);
        }
    }

    private final String region;
    private CacheHandle handle;

    private CacheAccess(String region) throws CacheException {
        this.region = region;
        // Each access holds its own handle from the shared queue until it is closed.
        handle = CacheHandleQ.getHandle();
    }

    public static String getDefRegionName() {
        return DEF_REGION;
    }

    public static CacheAccess getAccess() throws CacheException {
        return getAccess(DEF_REGION);
    }

    /**
     * @exception ObjectNotFoundException if the region is not defined
     */
    public static CacheAccess getAccess(String region) throws CacheException {
        // A null name, or a name that has no region slot, is not found.
        if ((region == null) || (CacheHandle.get(region, null) == null))
            throw CacheHandle.notFound(region);
        return new CacheAccess(region);
    }

    private static void define(long type, Object name, String region, String group,
                               Attributes attr) throws CacheException {
        ObjectReq req = new ObjectReq();
        req.setPut(type, name, region, group, null, 0, attr);
        CacheHandle.define(req);
    }

    public static void defineRegion(String name, Attributes attr) throws CacheException {
        define(CacheHandle.REGION, name, null, null, attr);
    }

    /**
     * Defines a region inside this one; its full name is this region's name, "/" and name.
     */
    public void defineSubRegion(String name, Attributes attr) throws CacheException {
        // In region tree, a sub-region named sub is entered as the region tree/sub.
        define(CacheHandle.REGION, region + "/" + name, null, region, attr);
    }

    public void defineGroup(String name, Attributes attr) throws CacheException {
        defineGroup(name, null, attr);
    }

    public void defineGroup(String name, String parent, Attributes attr) throws CacheException {
        // A null parent puts the group at this region's top level.
        handle.createGroup(name, region, null, parent, attr);
    }

    /**
     * Defines an object in the group, or at the region's top level when group is null; it is
     * loaded when it is first located.
     */
    public void defineObject(Object name, String group, Attributes attr) throws CacheException {
        define(CacheHandle.NEEDLOAD, name, region, group, attr);
    }

    public void resetAttributes(Attributes attr) {
        // Replaces only the region's loader. Objects whose own loader and group loaders are
        // missing then load through it.
        CacheHandle.get(region, null).loader = attr.getLoader();
    }

    public String getRegionName() {
        return region;
    }

    public void close() throws CacheException {
        // A second close does nothing, because the handle is already null.
        if (handle != null) CacheHandleQ.releaseHandle(handle);
        handle = null;
    }
}
