package oracle.ias.cache;

/**
 * Hands out indexes 0..max-1. Indexes below min are kept in indexStack[0..min) with hot as the
 * stack pointer; the rest are kept in [min..max) with top. For example, with min 2 and max 5,
 * successive calls return 0, 1, then 2, 3, 4, then -1.
 */
class PoolMgr
{

    PoolInstanceFactory factory;  //applications pooling agent
    int max;                //max number of objects in cache
    int min;                //min number of objects in cache
    Attributes attr;      //group's attribute
    private int indexStack[];       //stack to keep track of used obj index
    private int hot;	            //the top limit of keys between 0 and min
    private int top;		    //the top limit of keys beyond min
    private Object lock = new Object();
    private AffinityObject[] affinityList;
    private boolean affinityOn = false;
    private PoolAffinityFactory affinity = null;
    private int nextAffinity =-1;


    PoolMgr(PoolInstanceFactory factory, Attributes attr, int min, int max)
    {

	this.min = min;
	this.max = max;
	this.factory = factory;
	this.attr = attr;
	indexStack = new int[max];
	affinityList = new AffinityObject[max];
	
	//initialize the stack
	for (int i=0;i<max;i++) {
	    indexStack[i] = i;
	}
	//reset the top
	hot = 0;
	top = this.min;

	if (factory instanceof PoolAffinityFactory) {
		affinityOn = true;
		affinity = (PoolAffinityFactory)factory;
		for (int i=0;i<max;i++) 
		    affinityList[i] = new AffinityObject();
	}
    }
    
    int getIndex()
	throws CacheException
    {
	int index = -1;
	synchronized(lock) {
	    // Slots below min, the ones preloaded at creation, are used first.
	    if (hot < min)
		index = indexStack[hot++];
	    else if (top != max) {
		index = indexStack[top++];
	    }
	    //find an appropriate index to steal
	    if (affinityOn && (index==-1)) {
		//look from where you last successfully stole
		for(int j=0;j<max;j++) {
		    nextAffinity++;
		    nextAffinity%=max;
		    AffinityObject affinityObject = affinityList[nextAffinity];
		    if (affinityObject.isInUse()) continue;
		    CacheHandle handle=affinityObject.handle;
		    //handle==null, should happen only in a strange case
		    if (handle != null) {
			if (affinity.affinityRelease(handle.getObject())) {
			    //release this handle back to cache
			    CacheHandleQ.releaseHandle(handle);
			    affinityObject.reset();
			    index = nextAffinity;
			    break;
			}
		    }
		}
	    }
	    return index;
	}
    }
    void releaseIndex(int index)
    {
	synchronized (lock) {
	    //push the index back into the stack
	    if (index < min) indexStack[--hot] = index;
	    else indexStack[--top] = index;
	    if (affinityOn) affinityList[index].reset();
	}
    }
    boolean hasAffinity()
    {
	return (affinityOn);
    }

    CacheHandle getAffinity(int index, int version)
    {
	CacheHandle handle = null;
	synchronized (lock) {
	    AffinityObject affinityObject = affinityList[index];
	    //the saved handle is only valid for the same version
	    if (affinityObject.version == version) {
		handle = affinityObject.getHandle();
		if (handle != null) affinityObject.setInUse(true);
	    }
	}
	return (handle);
    }

    int releaseAffinity(int index, CacheHandle handle)
    {
	synchronized (lock) {
	    affinityList[index].handle = handle;
	    affinityList[index].setInUse(false);
	}
	return (affinityList[index].version);
    }

    public String toString()
    {
    String text = "stack:{";
    for (int i=0; i<indexStack.length; i++) {
	if (i == indexStack.length-1) {
	    text = text + indexStack[i] + "}";
	}
	else {
	    text = text + indexStack[i] + ",";
	}
    }
    text = text + "::hot:" + hot;
    text = text + "::top:" + top;
	return (text);
	}
}
