package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * One packet framed as an HTTP request: the request line, the headers that give the length of
 * the serialized packet and of an attached file or stream, a blank line, the packet, and then
 * the attachment's bytes.
 */
class HttpPacket {
    static final String s_request_line         = "POST /group HTTP/1.1";
    static final String s_separator            = ": ";
    static final String s_packet_length_header = "Packet-Length";
    static final String s_file_length_header   = "File-Length";

    private final byte[] packetBuffer;
    private File attachedFile;
    private InputStream inputStream;
    /**
     * -1 means there is no attachment, so no File-Length header is sent.
     */
    private long attachedLength = -1;

    HttpPacket(Packet packet) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // Serialized once here; Packet-Length gives its byte count.
        oos.writeObject(packet);
        oos.close();
        packetBuffer = bos.toByteArray();
    }

    HttpPacket(Packet packet, File file) throws IOException {
        this(packet);
        attachedFile = file;
        // The length is taken now and goes into the header as it stands at this point.
        attachedLength = file.length();
    }

    /**
     * Sends length bytes of the stream after the packet.
     */
    HttpPacket(Packet packet, InputStream is, long length) throws IOException {
        this(packet);
        inputStream = is;
        attachedLength = length;
    }

    byte[] getHeaders() {
        // For a 120-byte packet with a 5000-byte file, the headers are POST /group HTTP/1.1,
        // Packet-Length: 120 and File-Length: 5000, then an empty line, each ended by CRLF.
        String headers = s_request_line + "\r\n"
            + s_packet_length_header + s_separator + packetBuffer.length + "\r\n";
        // An empty attachment still sends File-Length: 0.
        if (attachedLength >= 0)
            headers += s_file_length_header + s_separator + attachedLength + "\r\n";
        // The header text is all ASCII, so the platform's default charset gives the same bytes.
        return (headers + "\r\n").getBytes();
    }

    byte[] getPacketBuffer() {
        return packetBuffer;
    }

    boolean hasAttachedFile() {
        return attachedFile != null;
    }

    File getAttachedFile() {
        return attachedFile;
    }

    boolean hasInputStream() {
        return inputStream != null;
    }

    InputStream getInputStream() {
        return inputStream;
    }
}
