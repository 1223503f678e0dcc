package oracle.ias.cache.group;

/**
 * Names a message by its view, its sender and the sender's serial number.
 */
class MsgInfo {
    final int vid;
    final int senderIndex;
    final long serialNumber;

    /**
     * No equals is defined, so two MsgInfo objects with equal fields are distinct keys.
     */
    MsgInfo(int vid, int senderIndex, long serialNumber) {
        this.vid = vid;
        this.senderIndex = senderIndex;
        this.serialNumber = serialNumber;
    }
}
