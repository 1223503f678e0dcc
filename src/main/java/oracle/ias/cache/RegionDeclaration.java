/*
 * Builds one region node of a declaration tree into the cache, then its children. With no parent
 * access it defines a top-level region, or, for the name "root-region", reuses the default access
 * and only resets that access's attributes. With a parent it defines a sub-region. It then opens
 * an access for the new region and declares child regions, then groups, then objects through it,
 * recursing depth-first. The tree can also be rendered as indented text.
 */
package oracle.ias.cache;

import java.util.Vector;

/**
 * A non-leaf node in the export cache tree. Contains the region
 * parameters.
 */

class RegionDeclaration extends GroupDeclaration {
    /**
     * Child region nodes, declared before this node's groups and objects so that nested regions
     * exist first.
     */
    Vector regionDeclarations_ = new Vector();
    
    /**
     * returns elements of type RegionDeclaration in vector
     */
    Vector getRegionDeclarations() {
	return regionDeclarations_;
    }

    void addRegionDeclaration(RegionDeclaration regionDecl) {
	regionDeclarations_.add(regionDecl);
    }

    /**
     * Builds the non-leaf node in the cache. CacheExceptions raised while
     * defining a region are ignored when ignoreException is set.
     */
    void declare(CacheAccess ca) throws CacheException {
	declare(ca, false);
    }
    void declare(CacheAccess ca, boolean ignoreException) throws CacheException {
	CacheAccess childCache = null;
	Attributes attributes = getAttributes();

	// A null access marks a top-level node; the root region is never defined here, only its
	// attributes are reset.
	if (ca == null) {
	    // try for root-region
	    if( name_.equals( "root-region" ) ) {
		childCache = CacheAccess.getAccess();
		if (attributes != null) {
		    childCache.resetAttributes( attributes );		
		}
	    } else {
		// When ignoreException is set, a failing define is skipped and the region is still opened
		// by name below.
		try {
		    CacheAccess.defineRegion((String) name_,
					     attributes);	    
		}
		catch(CacheException e) {
		    if (!ignoreException) throw e;
		}
		childCache =
		    CacheAccess.getAccess((String) name_);
	    }
	} else {
	    try {
		ca.defineSubRegion((String) name_, attributes);
	    } catch (CacheException e) {
		if (!ignoreException) throw e;
	    }

	    // Sub-region path is the parent's region name, a slash and this name, e.g. parent "a" and
	    // name "b" give "a/b".
	    childCache =
		CacheAccess.getAccess( ca.getRegionName() + "/" + name_ );
	}

	// The finally block closes the child access even when a nested declare throws, so no access is
	// left open.
	try {
	    for (int i = 0; i < regionDeclarations_.size(); i++) {
		((RegionDeclaration)
		 regionDeclarations_.elementAt(i)).declare(childCache, ignoreException);
	    }

	    for (int i = 0; i < groupDeclarations_.size(); i++) {
		((GroupDeclaration)
		 groupDeclarations_.elementAt(i)).declare(childCache, null, ignoreException);
	    }

	    for (int i = 0; i < objectDeclarations_.size(); i++) {
		((ObjectDeclaration)
		 objectDeclarations_.elementAt(i)).declare(childCache, null, ignoreException);
	    }
	} finally {
	    if (childCache != null) childCache.close();
	}
    }


    /**
     * Each nesting level adds three spaces of indent; objects go on their own line at the child
     * indent.
     */
    public String toString(int level) {
	StringBuffer result = new StringBuffer("");
	result.append(CacheCommonDeclaration.spacePad(level));
	result.append("[");
	result.append(name_);
	result.append("] ");
	if (getAttributes() != null) result.append(getAttributes());
	result.append("\n");

	for (int i = 0; i < regionDeclarations_.size(); i++)
	    result.append(((RegionDeclaration)
			   regionDeclarations_.elementAt(i)).toString(level+3));

	for (int i = 0; i < groupDeclarations_.size(); i++)
	    result.append(((GroupDeclaration)
			   groupDeclarations_.elementAt(i)).toString(level+3));

	for(int i=0; i<objectDeclarations_.size(); i++) {
	    result.append(CacheCommonDeclaration.spacePad(level+3));
	    result.append(((ObjectDeclaration)objectDeclarations_.elementAt(i)).toString());
	    result.append("\n");
	}
	return(result.toString());	
    }
}
