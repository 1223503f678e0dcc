package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * A message of the group: who sent it in which view, its sender's serial number, and for a
 * total-ordered message its sequence number (-1 while it has none). An atomic message carries
 * what its sender has received from each member.
 */
class Packet implements Serializable {
    Address source;
    int vid;
    int senderIndex;
    long serialNumber;
    boolean total;
    /**
     * -1 until a sequence number is assigned; receivedTONumber also starts at -1.
     */
    long sequenceNumber = -1;
    long receivedTONumber = -1;
    /**
     * Null unless it is set. It is sent along with the packet, as is attachedFileName.
     */
    long[] receiveArray;
    String attachedFileName;

    Packet(Address source, int vid, int senderIndex, long serialNumber, boolean total) {
        this.source = source;
        this.vid = vid;
        this.senderIndex = senderIndex;
        this.serialNumber = serialNumber;
        this.total = total;
    }

    Address getSourceAddress() {
        return source;
    }

    int getVid() {
        return vid;
    }

    int getSenderIndex() {
        return senderIndex;
    }

    long getSerialNumber() {
        return serialNumber;
    }

    long getSequenceNumber() {
        return sequenceNumber;
    }

    long getReceivedTONumber() {
        return receivedTONumber;
    }

    long[] getReceiveArray() {
        return receiveArray;
    }

    boolean isTotal() {
        return total;
    }

    boolean isAtomic() {
        // Every packet that is not total counts as atomic.
        return !total;
    }

    void setAttachedFileName(String name) {
        attachedFileName = name;
    }
}
