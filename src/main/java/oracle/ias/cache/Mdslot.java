/*
 * Per-object metadata slot: one mutable record holding an object's name, state bit flags, timing
 * values, group and region links, loader, event handlers and disk location. The constructor and
 * free() both put fields back to empty defaults, so a slot can be freed and reused; free() also
 * marks the state as FREE and moves objid on through CacheHandle.updateid. printSlot() and dump()
 * format the fields, using getStateString() to turn the state bits into names and
 * getEventHandlers() for the handler array.
 */
package oracle.ias.cache;

import java.util.Hashtable;

class Mdslot {
    /**
     * Reset to false by free(); the constructor relies on this initializer.
     */
    boolean wasCounted = false; //  used for objectCount

    int     refcount; // ref to region, used for deletion.
    long state; // state of object 
    long objid; // lock for non-atomic updates (uses objid to check)
    Object name; // name of the object.  could be an oid.
    String qualifier; // qualifier
    String parent; // parent name
    String group; // group associated with   
    int mygId; // id of group.
    long groupId;
    Child[] children; // array of children

    BitMap  childFreeMap;
    int kidCount;

    Object object; // the in memory object 

    long timeToLive; // time to live.
    long idleTime; // idle time
    long ttlInterval; // TTL frequency
    long ttlDefaultInterval;

    long version;
    OwnerInfo ownerInfo;
    Hashtable lockTable;
    Flag loadLock;
    int regionNumber;  // region this object belongs to.
 
    CacheEventListener eventHandlers[];

    CacheLoader loader;
    ClassLoader    userClassLoader;
    boolean loaderInherit;
    boolean [] eventDefault ;
    String extension;
    String path;
    String fileName;
    /**
     * instNum holds -1 both after construction and after free().
     */
    int  mdRecNum;
    int  instNum;
    long overFlow;

    PoolMgr poolMgr;
    ObjectStatus objStatus;
    AggregateStatus aggStatus;
    boolean isFile;
    long  oldObjid;
    long  oldSize; // for capacity policies
    RegionCount [] regionCount;
    CapacityPolicy capacityPolicy;

    Hashtable userAttrs;

    /**
     * Leaves state at 0, so a fresh slot shows no state names, whereas free() sets bit 0 (FREE);
     * mygId and instNum start at -1 as they do after free().
     */
    public Mdslot() {
        refcount = 0;
        objid = 0;
	loadLock = new Flag();
        extension = null;
	group = null;
	mygId = -1;
        groupId = 0;
        ownerInfo = null;
        lockTable = null;
        version = 0;
	timeToLive = 0;
	ttlInterval = 0;
	idleTime = 0;
	objStatus = new ObjectStatus();
        aggStatus = null;
        regionNumber = 0;
        object = null;
        loaderInherit = false;
        instNum = -1;
        fileName = null;
        eventHandlers = null;
        oldSize = 0;
        oldObjid =0;
        isFile = false;
        regionCount = null;
        capacityPolicy = null;
        userAttrs = null;
    }

    /**
     * Clears the per-object fields for reuse but leaves refcount, parent, children, childFreeMap,
     * kidCount, loader, userClassLoader, poolMgr, path, mdRecNum, overFlow, eventDefault and
     * ttlDefaultInterval as they were; objStatus and aggStatus are reset in place rather than
     * replaced.
     */
    void free() {
        wasCounted = false;
        name = null;
        qualifier = null;
        object = null;
        group = null;
        extension = null;
        ownerInfo = null;
        lockTable = null;
	state = 1L;
        // Unlike the other fields, objid is not zeroed but replaced with whatever
        // CacheHandle.updateid derives from its current value.
        objid = CacheHandle.updateid(objid);
        groupId = 0;
	mygId = -1; 
        version = 0;
	timeToLive = 0;
	ttlInterval = 0;
	idleTime = 0;
        regionNumber = 0;
        loaderInherit = false;
        instNum = -1;
        fileName = null;
        eventHandlers = null;
        oldSize = 0;
        oldObjid = 0;
        isFile = false;
        regionCount = null;
        capacityPolicy = null;
        userAttrs = null;
	objStatus.reset();
        if (aggStatus != null ) {//if it exists just reset.
            aggStatus.clear();
        }
    }

    /**
     * Prints nothing for a slot whose name is null, which includes every slot after free().
     */
    public void printSlot() {

        if (name != null ) {
            System.out.println (
			  " Qualifier=" + qualifier +
			  " Name=" + name  +
                          " ObjId=" + objid +
			  " Group=" + group +

                          " Parent=" + parent + 
                          " KidCount=" + kidCount + 
                          " RefCount=" + refcount + 
                          " Version=" + version + 
			  " TimeToLive=" + timeToLive + 
			  " IdleTime=" + idleTime + 
			  " TtlInterval=" + ttlInterval + 
			  " DefaultTtlInterval=" + ttlDefaultInterval + 
			  " CacheLoader=" + loader + 
			  " CacheEventHandlers=" + getEventHandlers() +  

                          " State=" + getStateString(state) +
			  " Region id=" + regionNumber + 

                          " Object =" + object + 
			  " PoolMgr=" + poolMgr +
			  " File name=" + fileName + 
			  " instNum=" + instNum + 
			  " mdRecNum=" + mdRecNum + 
			  " oldSize=" + oldSize +
			  " status=" + objStatus.toString() + 
			  " ownerinfo=" + ownerInfo +
			  " userAttributes=" + userAttrs 

			  );

        }
    }
    /**
     * Unlike printSlot(), always traces, adds the capacity policy and wraps the object in
     * parentheses.
     */
    void dump() {
	CacheInternal.trace (
			  " Qualifier=" + qualifier +
			  " Name=" + name  +
                          " ObjId=" + objid +
			  " Group=" + group +
                          " Parent=" + parent + 
                          " KidCount=" + kidCount + 
                          " RefCount=" + refcount + 
                          " Version=" + version + 
			  " TimeToLive=" + timeToLive + 
			  " IdleTime=" + idleTime + 
			  " TtlInterval=" + ttlInterval + 
			  " DefaultTtlInterval=" + ttlDefaultInterval + 
			  " CacheLoader=" + loader + 
			  " CapacityPolicy=" + capacityPolicy +
			  " CacheEventHandlers=" + getEventHandlers() +  
                          " State=" + getStateString(state) +
			  " Region id=" + regionNumber + 
                          " Object =(" + object + ")" + 
			  " PoolMgr=" + poolMgr +
			  " File name=" + fileName + 
			  " instNum=" + instNum + 
			  " mdRecNum=" + mdRecNum + 
			  " oldSize=" + oldSize +
			  " status=" + objStatus + 
			  " ownerinfo=" + ownerInfo +
			  " userAttributes=" + userAttrs 
			  );

    }


    /**
     * Starts with the hex value, then the name of each set bit in ascending order, each followed
     * by a comma: entry i of the table names bit i. Example: state 0x11 has bits 0 and 4 set and
     * gives "11 FREE,VALID,".
     */
    static String  getStateString(long state) {

        String stateStr[] = { "FREE",  "LOADED", 
                          "LOADING", "NEEDLOAD", 
                          "VALID", "UPDATEALL",
                          "INMEMORY", "GROUP",
                          "ONDISK",  "DISTRIBUTE",  
                          "NEEDVERIFY", "REPLY", 
                        "DISKONLY", "DISKABLE", 
                        "MEMORY", "REPLACED", 
                        "ORIGINAL","SYNCUP",
                        "FINDONLY","ATTRSET", 
                        "SYNCDEF", "NOWAIT", 
                        "TTLDESTROY", "WRITEONLY", "LOADER", "STREAM", 
                        "REMOTELOAD", "NOTDEFINED", "REGION", "DISABLED",
                        "ALLOWNULL", "MEASURESIZE", "LISTLOAD"
        };

        String result = Long.toHexString(state) + " ";
        long n = state;
        for (int i=0; i<64; i++) {
	   if ((n & 0x1L)  == 0x1L ) 
	      result += stateStr[i] + ",";
           n >>= 1;
        }
        return result;
    }

   /**
    * Returns "None" for a null array; otherwise reads entries 0 to 2, labelled INVALIDATE, UPDATE
    * and UNKNOWN, so the array needs at least three entries. The UNKNOWN label has no leading
    * space, so it runs straight into the previous handler's text.
    */
   private String getEventHandlers() {

       String str = "";
       if (eventHandlers == null) {
           return "None";
       }
       for (int i=0; i < 3; i++) {
           switch(i) {
            case 0:
                 str += "INVALIDATE:";
                 break;
            case 1:
                 str += " UPDATE:";
                 break;
            default :
                 str += "UNKNOWN:";
           }
           str += eventHandlers[i];
       }
       return str;
   }

}
