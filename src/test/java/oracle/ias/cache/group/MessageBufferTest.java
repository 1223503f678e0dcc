/*
 * Tests MessageBuffer, which stores group messages until every member of the view has them and
 * tracks what has been delivered. Atomic packets are tracked by each sender's serial number and
 * received vectors. Total-ordered packets are tracked by sequence number and each member's
 * receivedTONumber. Before each test, a three-member view 5 is installed with the local member at
 * index 1. The system group and a fresh buffer both use that view.
 */
package oracle.ias.cache.group;

import static org.junit.Assert.*;

import java.util.Vector;
import oracle.ias.cache.Capture;
import org.junit.Before;
import org.junit.Test;

public class MessageBufferTest {
    static final Address m0 = new Address("member0", 7000);
    static final Address m2 = new Address("member2", 7000);
    MessageBuffer buffer;

    @Before
    public void installView() {
        Vector members = new Vector();
        members.add(m0);
        members.add(Transport.getLocalAddress()); // this member is index 1
        members.add(m2);
        View view = new View(5, members);
        GroupManager.setCurrentView(GroupManager.SYSTEM_GROUP, view);
        buffer = new MessageBuffer(view);
        // Per the asserts below, a total-ordered packet counts as delivered only when its sequence
        // number is at most this value, so -1 means none yet.
        buffer.setReceivedTONumber(-1);
    }

    /**
     * Packet from member 0, sender index 0, not total-ordered, carrying the given received vector.
     */
    static Packet atomic(long serial, long... received) {
        Packet p = new Packet(m0, 5, 0, serial, false);
        p.receiveArray = received;
        return p;
    }

    static Packet total(Address from, int sender, long serial, long sequence) {
        Packet p = new Packet(from, 5, sender, serial, true);
        p.sequenceNumber = sequence;
        return p;
    }

    @Test
    public void atomicMessagesStayUnstableUntilEveryMemberHasThem() throws Exception {
        // Serial 5 with received vector {5, 0, 0}: saving it sets slot 0 of the receive vector to
        // 5, but member 2 has not yet reported having it.
        Packet p = atomic(5, 5, 0, 0);
        buffer.save(p);
        assertTrue(buffer.getUnstableMsgs().hasNext());
        assertEquals(5, buffer.getReceiveVector()[0]);

        buffer.update(new long[] {5, 0, 0}, 2); // member 2 has it too
        assertFalse(buffer.getUnstableMsgs().hasNext());
        assertEquals(5, buffer.getStableVector()[0]);

        buffer.save(atomic(6, 6, 0, 0));
        // A vector shorter than the three members removes nothing; only a full vector whose slot 0
        // covers serial 6 drops it.
        buffer.cleanup(new long[] {6, 0});
        assertTrue(buffer.getUnstableMsgs().hasNext());
        buffer.cleanup(new long[] {6, 0, 0});
        assertFalse(buffer.getUnstableMsgs().hasNext());

        String dump = Capture.err(buffer::dump);
        assertTrue(dump, dump.contains("stableVector:\n 6 0 0"));
        assertTrue(dump, dump.contains("receiveVector:\n 6 0 0"));
    }

    @Test
    public void deliveryIsTrackedPerSender() throws Exception {
        Packet p = atomic(5);
        assertFalse(buffer.hasDelivered(p));
        buffer.delivered(p);
        assertTrue(buffer.hasDelivered(p));
        assertFalse(buffer.hasDelivered(atomic(6)));
        // A packet from the local member, index 1, counts as delivered without ever being passed
        // to delivered.
        assertTrue(buffer.hasDelivered(new Packet(Transport.getLocalAddress(), 5, 1, 1, false)));

        Packet ordered = total(m2, 2, 1, 4);
        assertFalse(buffer.hasDelivered(ordered));
        buffer.delivered(ordered);
        // Delivering sequence 4 raises the TO number to 4, so sequence 3 from any sender counts as
        // delivered and 5 does not.
        assertEquals(4, buffer.getReceivedTONumber());
        assertTrue(buffer.hasDelivered(ordered));
        assertTrue(buffer.hasDelivered(total(m0, 0, 9, 3)));
        assertFalse(buffer.hasDelivered(total(m0, 0, 10, 5))); // its sequence number is still to come
    }

    @Test
    public void totalOrderedMessagesAreDroppedOnceEveryMemberHasDeliveredThem() throws Exception {
        buffer.save(total(m0, 0, 1, 1));
        buffer.save(total(m2, 2, 1, 2));
        buffer.save(total(m0, 0, 2, 3));
        buffer.delivered(total(m0, 0, 1, 1)); // this member has delivered sequence 1
        Packet ack = total(m0, 0, 3, 4);
        ack.receivedTONumber = 2;
        // Member 0 has delivered up to 2 and the local member up to 1, but member 2 has not
        // reported, so nothing can go.
        buffer.update(ack);
        assertEquals(3, buffer.getTotalOrderedMsgList().size());
        ack = total(m2, 2, 2, 5);
        ack.receivedTONumber = 1;
        // The lowest count over the three members is now min(1, 2, 1) = 1, so only sequence 1 is
        // dropped.
        buffer.update(ack);
        assertEquals(2, buffer.getTotalOrderedMsgList().size());

        Packet again = total(m2, 2, 1, 2);
        // Replacing the packet for member 2's serial 1 keeps the count at 2, and the new object is
        // the last element.
        buffer.replace(again);
        assertEquals(2, buffer.getTotalOrderedMsgList().size());
        assertSame(again, buffer.getTotalOrderedMsgList().lastElement());
        // cleanup removes total-ordered packets up to the given sequence number: 0 covers none,
        // and 3 covers both that remain.
        buffer.cleanup(0L);
        assertEquals(2, buffer.getTotalOrderedMsgList().size());
        buffer.cleanup(3L);
        assertEquals(0, buffer.getTotalOrderedMsgList().size());
    }

    @Test
    public void heldMessagesAndReceiveArraysAreReported() throws Exception {
        Packet p = atomic(5, 5, 0, 0);
        buffer.hold(p);
        // Holding the same packet twice keeps one MsgInfo entry.
        buffer.hold(p);
        Vector held = buffer.getUnDeliverableMsgList();
        assertEquals(1, held.size());
        MsgInfo info = (MsgInfo) held.get(0);
        assertEquals(5, info.vid);
        assertEquals(0, info.senderIndex);
        assertEquals(5, info.serialNumber);

        buffer.save(p);
        assertTrue(buffer.hasReceivedAll(new long[] {5, 0, 0}));
        // Slot 1 belongs to the local member and is not compared, while 6 in slot 0 exceeds the
        // saved serial 5; a null vector passes.
        assertTrue(buffer.hasReceivedAll(new long[] {5, 9, 0})); // its own messages are not counted
        assertFalse(buffer.hasReceivedAll(new long[] {6, 0, 0}));
        assertTrue(buffer.hasReceivedAll(null));
    }
}
