package oracle.ias.cache;

/**
 * The attributes that a region, group or object is defined with: its flags and the loader
 * that creates its objects.
 */
public class Attributes {
    /**
     * Flags are printed in hex by toString, so flags 255 show as flags=0xff; a loader that was
     * never set shows as null.
     */
    private long flags = 0;
    private CacheLoader loader = null;

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public CacheLoader getLoader() {
        return loader;
    }

    public void setLoader(CacheLoader loader) {
        this.loader = loader;
    }

    public String toString() {
        return "flags=0x" + Long.toHexString(flags) + " loader=" + loader;
    }
}
