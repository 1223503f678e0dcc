/*
 * Tests Response, which collects replies from a set of participant nodes and lets a caller wait
 * until the reply rule for a version is met. setParticipants fixes the version, the nodes and a
 * view number. recordResponse, awaitOwnership and the saveSearch methods feed replies in. waitFor
 * returns, times out or throws according to the status gathered. free ends a round: it deletes
 * files that search results left on disk and moves to a new version.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Vector;
import org.junit.Test;

public class ResponseTest {
    /**
     * Builds the participant set by setting one bit per node number.
     */
    static BitMap nodes(int... numbers) {
        BitMap map = new BitMap();
        for (int n : numbers)
            map.setBit(n);
        return map;
    }

    /**
     * Builds an UpdateMessage carrying only a type code and an object, here a file path.
     */
    static UpdateMessage message(long type, Object obj) {
        UpdateMessage m = new UpdateMessage();
        m.objectType = type;
        m.updateObj = obj;
        return m;
    }

    @Test
    public void repliesFromEveryParticipantCompleteTheWait() throws Exception {
        final Response response = new Response(1);
        response.setParticipants(0, nodes(0, 2), 1);
        Thread replies = new Thread(() -> {
            response.recordResponse(2, Response.OK, 0, null, "cache", "region");
            response.recordResponse(0, Response.OK, 0, null, "cache", "region");
        });
        replies.start();
        // Returns once nodes 0 and 2 have both replied; the 10-second limit only bounds the test.
        response.waitFor(10000);
        assertEquals(Response.OK, response.status);
        replies.join();
    }

    @Test
    public void anUnlimitedWaitGoesOnAfterAWakeupThatDoesNotEndIt() throws Exception {
        final Response response = new Response(10);
        response.setParticipants(0, nodes(0), 1);
        final Thread waiter = Thread.currentThread();
        Thread replies = new Thread(() -> {
            try {
                // An unlimited wait still shows as TIMED_WAITING, so the helper polls for that
                // state before waking the waiter.
                while (waiter.getState() != Thread.State.TIMED_WAITING)
                    Thread.sleep(1);
                response.setStatus(Response.REJECTED); // wakes the waiter without ending its wait
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            response.recordResponse(0, Response.OK, 0, null, null, null);
        });
        replies.start();
        // Passes only if the REJECTED wakeup is followed by a further wait that ends when node 0
        // replies.
        response.waitFor(-1);
        replies.join();
    }

    @Test
    public void aWaitEndsOnlyWhenItsRuleIsMet() throws Exception {
        Response single = new Response(2);
        single.setParticipants(0, nodes(0, 1), 1);
        // With singleReply set, one reply out of two participants is enough, so a zero wait
        // returns at once.
        single.singleReply = true;
        single.recordResponse(1, Response.OK, 0, null, null, null);
        single.waitFor(0);

        Response late = new Response(3);
        late.setParticipants(0, nodes(0), 1);
        assertThrows(TimeoutException.class, () -> late.waitFor(20));
        // free starts a new round, and the reply below carries version 0 in its third argument
        // while the round is now version 1.
        late.free();
        late.setParticipants(1, nodes(0), 1);
        late.recordResponse(0, Response.OK, 0, null, null, null); // the older version's reply
        assertEquals(Response.UNKNOWN, late.status);
        assertThrows(TimeoutException.class, () -> late.waitFor(20));

        Response departed = new Response(4);
        departed.setParticipants(0, nodes(0, 1, 2), 1);
        departed.recordResponse(0, Response.OK, 0, null, null, null);
        departed.recordResponse(1, Response.OK, 0, null, null, null);
        // Nodes 0 and 1 have replied and node 2 has not. Dropping node 2 with view 1, the current
        // view, changes nothing, but view 2 takes effect and leaves no reply outstanding.
        departed.resetPmap(nodes(0, 1), 1); // not a newer view
        assertThrows(TimeoutException.class, () -> departed.waitFor(20));
        departed.resetPmap(nodes(0, 1), 2);
        departed.waitFor(0);
    }

    @Test
    public void remoteFailuresReachTheWaiter() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The failure payload is a serialized exception; waitFor rebuilds it as the cause, even
        // though node 1 never replied.
        new ObjectOutputStream(bytes).writeObject(new IllegalStateException("remote"));
        Response failed = new Response(5);
        failed.setParticipants(0, nodes(0, 1), 1);
        failed.recordResponse(0, Response.FAILED, 0, bytes.toByteArray(), "cache", "region");
        ResponseFailedException e = assertThrows(ResponseFailedException.class, () -> failed.waitFor(1000));
        assertEquals("remote", e.getCause().getMessage());

        Response invalid = new Response(6);
        invalid.setParticipants(0, nodes(0), 1);
        invalid.setStatus(Response.INVALID);
        // An INVALID status is thrown as InvalidObjectException.
        assertThrows(InvalidObjectException.class, () -> invalid.waitFor(1000));
    }

    @Test
    public void searchesCompleteTheWaitAndFreeDeletesDiskResults() throws Exception {
        Response owner = new Response(7);
        owner.setParticipants(0, nodes(0, 1), 1);
        // A NOTOWNER answer does not complete the search, but an OK answer from node 1 does.
        owner.awaitOwnership(0, false, 0, Response.NOTOWNER);
        assertFalse(owner.searchComplete);
        owner.awaitOwnership(1, false, 0, Response.OK);
        owner.waitFor(0);

        File disk = File.createTempFile("result", ".obj");
        Response search = new Response(8);
        search.setParticipants(0, nodes(0, 1), 1);
        // Saving a search result that names a disk file completes the wait, and free then deletes
        // that file.
        search.saveSearch(0, message(4096L, disk.getPath()));
        search.waitFor(0);
        search.free();
        assertFalse(disk.exists());
        File stale = File.createTempFile("stale", ".obj");
        // After free, a search saved with this message deletes the named file and leaves retObj
        // unset.
        search.saveSearch(0, message(33554432L, stale.getPath()));
        assertFalse(stale.exists());
        assertNull(search.retObj);

        File first = File.createTempFile("first", ".obj");
        File second = File.createTempFile("second", ".obj");
        Response list = new Response(9);
        // Results for a list search gather into a Vector in retObj; free deletes every listed file
        // and leaves version at 1.
        list.saveSearchList(0, 0, first.getPath(), 4096);
        list.saveSearchList(0, 1, second.getPath(), 4096);
        assertEquals(2, ((Vector) list.retObj).size());
        list.free();
        assertFalse(first.exists() || second.exists());
        assertEquals(1, list.version);
    }
}
