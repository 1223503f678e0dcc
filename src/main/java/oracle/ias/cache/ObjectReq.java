package oracle.ias.cache;

/**
 * A request record. Every set overload ends in the eight-argument form, which overwrites every
 * field, so a reused instance keeps no stale caller, parent or attributes.
 */
class ObjectReq
{
    long     type;       // object type
    Object   name;       // object name
    String   qualifier;  // name of qualifer
    String   parent;     // name of parent group
    String   group;      // name of group
    Object   loadArgs;   // arguments passed to the loader
    CacheHandle caller;  // the caller's CacheHandle
    int      qualId;     // index into qualifier
    Attributes attr;     // attributes that need to be changed


    ObjectReq()
    {
        name = null;
        qualifier = null;
        parent = null;
        group = null;
        loadArgs = null;
        qualId = 0;
    }


    ObjectReq(long tp, Object nm, String qu, String gr, Object arg,
	      int qi
	      )
    {
	set(tp, nm, qu, gr, arg, qi, null, null);
	return;
    }

    void set(long tp, Object nm, String qu, String gr, Object arg,
	      int qi
	      )
    {
	set(tp, nm, qu, gr, arg, qi, null, null);
	return;
    }



    void set(long tp, Object nm, String qu, String gr, Object arg,
	      int qi, String par
	      )
    {

	set(tp, nm, qu, gr, arg, qi, null, par);
	return;

    }
      

    /**
     * The shorter overloads pass null for caller and parent. attr is always cleared here.
     */
    void set(long tp, Object nm, String qu, String gr, Object arg, 
	     int qi, CacheHandle car, String par)
    {
	type = tp;
	name = nm;
	qualifier = qu;
	group = gr;
	loadArgs = arg;
	qualId = qi;
	caller = car;
	parent = par;
	attr = null;
	return;
    }

    void setPut(long tp, Object nm, String qu, String gr, Object arg,
		int qi, Attributes attr)
    {
	this.set(tp, nm, qu, gr, arg, qi, null, null);
	// Assigned after set, because set clears attr.
	this.attr = attr;
    }
    



}
