package oracle.ias.cache;

/**
 * Gives access to the objects of a pool group in the cache.
 *
 */
public class PoolAccess 
{
    
    ///////////////////////////////////////////////////////////////////////////
    //                       Pseudo constant data members
    ///////////////////////////////////////////////////////////////////////////
    private static final String POOL_OBJECT_NAME = "$$POOL_OBJECT";
    private static final String POOL_LOADER_NAME = "$$POOL_LOADER$$";    
    
    ///////////////////////////////////////////////////////////////////////////
    //                     data members
    ///////////////////////////////////////////////////////////////////////////
    private CacheHandle poolHandle = null;  //pool handle
    private String region = null;           //region name
    private String name = null;             //pool's name
    private PoolMgr poolMgr = null;         //pool manager
    private int objectIndex = -1;           //index to the pooled object
    private boolean hasAffinity = false;    //pooled object has affinity flag
    private int affinityVersion = 0;        //pooled object's affinity handles version
    
    
    /**
     * Only one constructor
     *
     *<br>requires region != null and name != null
     *
     * @param region    name of the region
     * @param name      name of the pool
     *
     * @exception NullObjectNameException if region or name is null
     * @exception NotAPoolException if the cached group is not a pool
     *
     * @throw CacheException on all other errors, and error details can
     *        be found in the exception
     */
    private PoolAccess (String region, String name)
	throws NotAPoolException, CacheException
    {
	// Checked before any handle is taken, so nothing has to be released on this path.
	if ((region==null) || (name==null))
	    throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
	this.region = region;
	this.name = name;
	getHandle();
	// getHandle succeeded but the group has no pool manager. The caller never gets this object to
	// close, so the handle must be released here.
	if (poolMgr == null) {
	    //release the handle that was obtained. exceptionHandler will be
	    //called and thrown again as a CacheException.
	    if (poolHandle != null) CacheHandleQ.releaseHandle(poolHandle);
	    throw exceptionHandler("PoolAccess.PoolAccess",
			       new NotAPoolException(CacheInternal.EXP_NOTPOOL
						     +": \"" + name + "\""));
	}
	hasAffinity=poolMgr.hasAffinity();
    }

    
    /**
     * Obtains a cache handle for the pool group and its pool manager.
     *
     * @throw CacheException
     *
     */
    private void getHandle() throws CacheException
    {
	// On any failure the handle taken so far is released before rethrowing, so a failed
	// constructor leaves no handle held.
	try {
	    poolHandle = CacheHandleQ.getHandle();
	    poolHandle.findGroup(name, region, null);
	    poolMgr = poolHandle.getPoolMgr();
	}catch (Exception ex) {
   	    //release the handle acquired so far
	    if (poolHandle!=null) CacheHandleQ.releaseHandle(poolHandle);
	    //convert to OracleAS Cache exception
	    throw exceptionHandler("PoolAccess.PoolAccess",ex);
	}
    }


    /**
     * converts all exception in this class into a OracleAS Cache exception.
     * this is mainly beacuse some methods of this class throws
     * CacheException only.
     *
     * @param   where   the location of the place where the exception is cast
     * @param   ex      the exception that is being cast
     *
     * @return the converted CacheException object
     */
    private static CacheException exceptionHandler(String where, Exception ex)
    {
	return (CacheInternal.exceptionHandler(CacheInternal.EXP_EXCEPTIONIN
				 + " " + where,ex));
    }


    /**
     * Gets the pool from the default region.
     *
     * @see PoolAccess#getPool(String region, String name)
     */
    public static PoolAccess getPool(String poolName)
	throws NotAPoolException, ObjectNotFoundException, CacheException
    {
	return getPool(CacheAccess.getDefRegionName(),poolName);
    }


    /**
     *
     *<br>requires region != null and name != null
     *
     *
     * @param regionName  name of the cached group region
     * @param poolName  name of the pool
     *
     * @exception NotAPoolException if the cached group is not a pool
     */
    public static PoolAccess getPool(String regionName, String poolName)
	throws NotAPoolException, ObjectNotFoundException, CacheException
    {
	return (new PoolAccess(regionName,poolName));
    }


    /**
     *
     *<br>ensures poolHandle == null
     *               
     * @throw CacheException
     *
     * @see PoolAccess#returnToPool
     */
    public void close() throws CacheException
    {
	// Only the handle is released here. The index goes back to the manager through returnToPool or
	// release.
	if (poolHandle != null) CacheHandleQ.releaseHandle(poolHandle);
	poolHandle = null;
	objectIndex = -1;
    }
    

    /**
     *
     * overloaded to allow null attributes
     *
     *<br>requires region != null and group != null and poolName != null
     *
     *
     * @param regionName    name of the cached group region
     * @param groupName     name of the parent group of the pool
     * @param poolName      name of the pool being created
     * @param factory       class that implements the PoolInstanceFactory interface
     * @param attr          cache group attritubes
     * @param minObjects    min number of object to pool
     * @param maxObjects    max number of object to pool
     */
    static void createPool(String regionName, String groupName, 
			   String poolName,  
			   PoolInstanceFactory factory, 
			   Attributes attr, int minObjects, int maxObjects) 
	throws InvalidArgumentException,CacheException
    {
	CacheHandle handle = null;
	try {
	    // min may be 0, max must be at least 1 and not below min. For example, min 2 and max 5 is
	    // accepted; min 3 and max 2 is rejected.
	    if ((minObjects < 0) || (maxObjects < 1) || (maxObjects < minObjects)) { 
		throw new InvalidArgumentException(CacheInternal.EXP_INVALARG 
			+": min, max");
	    }
	    if ((regionName==null) || (groupName==null) || (poolName==null)) {
		throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
	    }
	    // The handle is taken after the argument checks and is always released in finally.
	    handle = CacheHandleQ.getHandle();
	    if (attr == null) {
		attr = new Attributes();
	    }
	    // mark the group as a pool
	    attr.setFlags(attr.getFlags() | 0x10L);
	    //create Pool Mgr for this group
	    PoolMgr poolMgr = new PoolMgr(factory,attr,minObjects,maxObjects);
	    // The loader is set on the attributes before createGroup, so the group is created with it.
	    attr.setLoader(new PoolLoader(poolMgr));
	    handle.createGroup(poolName, regionName, null, groupName, attr);
	    // Attached after the group exists. getHandle reads it back through getPoolMgr, and a group
	    // without it is rejected as not a pool.
	    handle.setPoolMgr(poolMgr);
	    //at load min number of objects.
	    for (int i=0; i<minObjects; i++) {
		// Object names are pool name + POOL_OBJECT_NAME + index, for example "p$$POOL_OBJECT0" to
		// "p$$POOL_OBJECT2" for pool "p" with min 3. get builds the same names, so the two must
		// agree.
		handle.locateObject(poolName + POOL_OBJECT_NAME + i, 
				    regionName,poolName,new Integer(i));
	    }

	}catch(Exception ex) {
	    throw exceptionHandler("PoolAccess.createPool",ex);
	}finally {
	    if (handle != null) CacheHandleQ.releaseHandle(handle);
	}
    }



    /*
     * @return the pooled object
     *
     * @throw NoObjectAvailableException if the pool has no free object
     * @throw CacheException on all other errors
     */
    public Object get()
	 throws NoObjectAvailableException, CacheException
    {
       /** if this object has affinity and if some previous pool object
	*  affinity still exists, use the old handle. otherwise get a
	*  new cache handle from pool.
	*/
       if ((objectIndex != -1) && hasAffinity)
         {
           // Returns null when the saved version no longer matches or no handle is parked. The old
           // index is then given up, and a fresh index and handle are obtained.
           poolHandle = poolMgr.getAffinity(objectIndex, affinityVersion);
	   if (poolHandle != null)
               return (poolHandle.getObject()); 
	   objectIndex = -1;
	   //need to get a new handle
	   getHandle();
       }
       if (objectIndex == -1) {
	    // poolHandle is null after returnToPool; the constructor sets it otherwise.
	    if (poolHandle == null) getHandle();
	    // -1 means no free index. With affinity, it also means no idle holder could be taken over.
	    objectIndex = poolMgr.getIndex();
            if (objectIndex == -1) {
		throw 
		 exceptionHandler("PoolAccess.get",
			 new NoObjectAvailableException(
				CacheInternal.EXP_POOLEMPTY+ " \""
							     + name+"\""));
	    }
       }
       Object poolObject = null;
       try {
	    // The index is passed as the loader argument, as in createPool.
	    poolObject = poolHandle.locateObject(name + POOL_OBJECT_NAME 
						 + objectIndex,
						 region,
						 name,
						 new Integer(objectIndex));
       } catch (Exception ex) {
           throw exceptionHandler("PoolAccess.get",ex);
       }
       return (poolObject);

    } // end of get  



    /**
     *
     * if pooled object has affinity, the pool object is marked as
     * usuable and the cache handle is saved. otherwise, the index is
     * given back to the pool manager and the attached cache handle
     * is released.
     */
    public void returnToPool()
    {
	// With affinity the index is kept and the handle is parked in the manager. The returned
	// version lets a later get or release check that the parked handle is still this one.
	// poolHandle is cleared so close does not release a handle the manager now holds.
	if (hasAffinity) {
	    affinityVersion = poolMgr.releaseAffinity(objectIndex,poolHandle);
	    poolHandle = null;
	    return;
	}
	// A second return without a get in between does nothing.
	if (objectIndex == -1) return;
	poolMgr.releaseIndex(objectIndex);
	objectIndex = -1;
	// A release failure is only logged, so returning never throws.
	try {
	    CacheHandleQ.releaseHandle(poolHandle);
	}catch (CacheException ce) {
	    CacheInternal.exceptionLog("[Mem] ",ce);
	}
	poolHandle = null;
    }


    
    /**
     * Gives the object's index back to the pool manager and releases
     * the attached cache handle.
     *
     */
    public void release()
    {
	// With affinity, reclaim the parked handle first. If its version no longer matches, there is
	// nothing left to release.
	if ((objectIndex != -1) && hasAffinity) {
	    poolHandle = poolMgr.getAffinity(objectIndex,affinityVersion);
	    if (poolHandle == null) objectIndex = -1;
	}
	if (objectIndex == -1) return;
	poolMgr.releaseIndex(objectIndex);
	objectIndex = -1;
	try {
	    CacheHandleQ.releaseHandle(poolHandle);
	}catch(CacheException ce) {
	    CacheInternal.exceptionLog("[Mem] ",ce);
	}
	poolHandle = null;
    }
    
    

    /**
     * @see  Object#toString
     * @return the string representation of the Object
     */
    public String toString()
    {
	return(region + "::" + name + "::"+objectIndex + "::"+poolMgr.toString());
    }




}
