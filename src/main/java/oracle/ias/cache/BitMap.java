package oracle.ias.cache;

import java.util.BitSet;

/**
 * One bit per node, such as the nodes that still owe a reply.
 */
class BitMap {
    private final BitSet bits = new BitSet();

    void setBit(int n) {
        bits.set(n);
    }

    void clearBit(int n) {
        bits.clear(n);
    }

    /**
     * True when no bit is set, such as when every node has replied.
     */
    boolean isZero() {
        return bits.isEmpty();
    }

    /**
     * Keeps only the bits set in both maps; map itself is not changed.
     */
    void andMap(BitMap map) {
        bits.and(map.bits);
    }

    public String toString() {
        return bits.toString();
    }
}
