package oracle.ias.cache;

/**
 * A pool factory whose objects stay with the caller that returned them, until the pool runs out
 * and this factory agrees to give an idle one to another caller.
 */
public interface PoolAffinityFactory extends PoolInstanceFactory {
    /**
     * Returning false keeps the instance with its caller, even when the pool has run out.
     */
    boolean affinityRelease(Object instance);
}
