/*
 * Tests HttpHandler, which writes group Packets to an output stream as HTTP-style requests and
 * reads them back. A packet may carry a file or a stream of known length, and the reader stores
 * that attachment in a file named by attachedFileName. Handlers are built on byte arrays:
 * written() encodes packets, and reader() decodes those bytes. The second test feeds malformed or
 * truncated data and expects a GroupException each time.
 */
package oracle.ias.cache.group;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class HttpHandlerTest {
    /**
     * Sets source, view id 3, sender index 1, serial and total order, with the argument order
     * confirmed by the getters asserted below.
     */
    static Packet packet(long serial) {
        Packet p = new Packet(new Address("member1", 7000), 3, 1, serial, true);
        p.sequenceNumber = 9;
        p.receiveArray = new long[] {4, 5, 6};
        return p;
    }

    static HttpHandler reader(byte[] bytes) throws Exception {
        return new HttpHandler(new ByteArrayInputStream(bytes), new ByteArrayOutputStream());
    }

    static byte[] written(HttpPacket... packets) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpHandler writer = new HttpHandler(new ByteArrayInputStream(new byte[0]), out);
        for (HttpPacket p : packets)
            writer.write(p);
        return out.toByteArray();
    }

    /**
     * Reads the process's open file descriptor count, which needs a JVM whose OS bean is the
     * com.sun Unix type.
     */
    static long openFiles() {
        return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
            .getOpenFileDescriptorCount();
    }

    @Test
    public void packetsCrossAStreamWithTheirAttachedFileOrStream() throws Exception {
        // The baseline is taken before the temp file exists, so any descriptor left open by
        // writing or reading shows as a difference.
        long open = openFiles();
        File file = File.createTempFile("attached", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        byte[] streamed = "stream body".getBytes();
        HttpHandler in = reader(written(new HttpPacket(packet(1), file),
            new HttpPacket(packet(2), new ByteArrayInputStream(streamed), streamed.length),
            new HttpPacket(packet(3))));

        Packet first = in.read();
        assertEquals(new Address("member1", 7000), first.getSourceAddress());
        assertEquals(3, first.getVid());
        assertEquals(1, first.getSenderIndex());
        assertEquals(1, first.getSerialNumber());
        assertEquals(9, first.getSequenceNumber());
        assertTrue(first.isTotal());
        assertArrayEquals(new long[] {4, 5, 6}, first.getReceiveArray());
        assertEquals("file body", new String(Files.readAllBytes(new File(first.attachedFileName).toPath())));
        Packet second = in.read();
        assertEquals("stream body", new String(Files.readAllBytes(new File(second.attachedFileName).toPath())));
        Packet third = in.read();
        assertEquals(3, third.getSerialNumber());
        assertNull(third.attachedFileName);
        // Once all three packets are read, the end of input gives null, not an exception.
        assertNull(in.read());
        assertEquals("the attached file and the received one are closed", open, openFiles());
    }

    @Test
    public void brokenStreamsAreRefused() throws Exception {
        assertThrows(GroupException.class, () -> new HttpHandler(null, new ByteArrayOutputStream()));
        assertThrows(GroupException.class, () -> new HttpHandler(new ByteArrayInputStream(new byte[0]), null));

        final byte[] whole = written(new HttpPacket(packet(1)));
        // Cutting 5 bytes off the body makes the read fail and not return a partial packet.
        assertThrows(GroupException.class, () -> reader(Arrays.copyOf(whole, whole.length - 5)).read());

        // ISO-8859-1 maps each byte to one char and back, so only the method word changes.
        final byte[] wrongLine = new String(whole, "ISO-8859-1").replaceFirst("POST", "GET").getBytes("ISO-8859-1");
        assertThrows(GroupException.class, () -> reader(wrongLine).read());

        final byte[] noLength = (HttpPacket.s_request_line + "\r\nOther: 1\r\n\r\n").getBytes();
        assertThrows(GroupException.class, () -> reader(noLength).read());

        ByteArrayOutputStream body = new ByteArrayOutputStream(); // not a Packet: refused before it is built
        ObjectOutputStream oos = new ObjectOutputStream(body);
        oos.writeObject(new java.util.Date(0));
        oos.flush();
        final ByteArrayOutputStream notAPacket = new ByteArrayOutputStream();
        // The framing is valid, so only the serialized Date inside can cause the refusal.
        notAPacket.write((HttpPacket.s_request_line + "\r\n" + HttpPacket.s_packet_length_header
            + HttpPacket.s_separator + body.size() + "\r\n\r\n").getBytes());
        body.writeTo(notAPacket);
        GroupException e = assertThrows(GroupException.class, () -> reader(notAPacket.toByteArray()).read());
        assertTrue(e.getCause() instanceof InvalidClassException);
    }
}
