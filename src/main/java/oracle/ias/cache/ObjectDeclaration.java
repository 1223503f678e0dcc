package oracle.ias.cache;

/**
 * A leaf in the declared cache tree: an object of a group or of a region's top level.
 */
class ObjectDeclaration extends CacheCommonDeclaration {

    void declare(CacheAccess cache, String group, boolean ignoreAlreadyDeclared)
        throws CacheException {
        try {
            cache.defineObject(name_, group, getAttributes());
        } catch (CacheException cex) {
            if (!ignoreAlreadyDeclared) {
                throw cex;
            }
        }
    }

    public String toString() {
        return "<" + name_ + "> " + ((getAttributes() != null) ? getAttributes().toString() : "");
    }
}
