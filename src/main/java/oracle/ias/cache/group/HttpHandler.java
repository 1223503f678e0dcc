/*
 * Moves group packets over a blocking byte stream using HTTP-like framing. write sends a header
 * block, then the serialized packet bytes, then any attached file or stream content. read expects
 * that same layout: it collects header bytes up to a blank CRLF line, parses them into m_headers,
 * and reads exactly the declared packet length. It then deserializes the packet with only packet
 * classes allowed and spools any declared content into a temp file attached to the packet. Buffers
 * and m_headers are reused across calls, so one instance serves one stream at a time.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <code> HttpHandler </code> reads and writes the packets to the socket stream.
 * It reads the header of the packet after that content is read in the 
 * known byte size. The reading and writing is done in blocking mode.
 */
public class HttpHandler {

  /**
   * COPY_BUFFER_SIZE sets the chunk size for outgoing content. RCV_BUFFER_SIZE also caps the whole
   * header block, because read rejects a header that fills m_header_buf.
   */
  public static int COPY_BUFFER_SIZE = 4096;
  public static int RCV_BUFFER_SIZE  = 4096;
  // the only classes that a serialized Packet holds
  static final List PACKET_CLASSES = Arrays.asList (new String[] {
    Packet.class.getName (), Address.class.getName (), long[].class.getName () });

  byte[]          m_rcv_buf;
  byte[]          m_header_buf;
  int             m_position;
  int             m_header_position;
  int             m_bytes_read;
  HashMap         m_headers;
  OutputStream    m_os;
  InputStream     m_is;

  public HttpHandler (InputStream is, OutputStream os) throws IOException, GroupException {
    // Both streams are required; a missing one fails construction with the socket-init error code.
    if ((os == null) || (is == null))
       throw new GroupException (GroupCommunication.EXP_GRP_SOCKETINITFAIL);
    m_os              = os;
    m_is              = is;
    m_position        = 0;
    m_header_position = 0;
    m_rcv_buf         = new byte[RCV_BUFFER_SIZE];
    m_header_buf      = new byte[RCV_BUFFER_SIZE];
    m_bytes_read      = 0 ;
    m_headers         = new HashMap ();
  }

  /**
   * The receiver locates the packet bytes and the content by lengths given in the headers, so all
   * three parts are written back to back before one flush.
   */
  public void write(HttpPacket message) throws IOException, GroupException {
      byte[] headers = message.getHeaders();
      m_os.write(headers, 0, headers.length);

      byte[] packet_header = message.getPacketBuffer();
      m_os.write(packet_header, 0,packet_header.length );
 
      if (message.hasAttachedFile() || message.hasInputStream()) {
  
        InputStream is = null ; 
        if (message.hasAttachedFile()) {
          is = new FileInputStream (message.getAttachedFile());
        } else if (message.hasInputStream ()) { 
          is =  message.getInputStream();
        }

        byte[] buf = new byte[COPY_BUFFER_SIZE];
        int len;
  
        try {
          while (true) {
              if (is == null && GroupCommunication.shouldLog (15))
                GroupCommunication.log ("Internal error: InputStream is null");
              len = is.read (buf); 
            if (len == -1)
              break;
            m_os.write (buf, 0,len);
          }
        } finally {
          // Only the stream opened here for an attached file is closed; a caller-supplied input
          // stream stays open.
          if (message.hasAttachedFile ()) is.close ();
        }
      } 
      m_os.flush (); 
  }

  public Packet read () throws IOException, GroupException {

    m_headers.clear ();
    m_header_position = 0;

    /* Read the header */

    while((m_header_position < m_header_buf.length) 
      && ((m_header_position < 4) || 
         (m_header_buf[m_header_position-4] != (byte)'\r') ||
         (m_header_buf[m_header_position-3] != (byte)'\n') ||
         (m_header_buf[m_header_position-2] != (byte)'\r') ||
         (m_header_buf[m_header_position-1] != (byte)'\n'))) 
    {
      // Header bytes are read one at a time so that reading stops right after CRLF CRLF and the
      // packet bytes stay in the stream. End of stream before that returns null rather than
      // failing.
      int ch = m_is.read();
      if (ch == - 1) return null;
      m_header_buf[m_header_position] = (byte) ch;
      m_header_position++;
    }

    // A full buffer means no terminator was found within RCV_BUFFER_SIZE bytes, which is treated
    // as a corrupt stream.
    if (m_header_position == RCV_BUFFER_SIZE) {
      throw new GroupException (GroupCommunication.EXP_GRP_INVALID_STREAM);
    }
    
    parseHeaders();

    /* Read the serialized packet */

    String len_str = (String) m_headers.get(HttpPacket.s_packet_length_header);
    if (len_str != null) {

      // The loop below repeats reads until exactly packet_len bytes arrive, since one read may
      // return fewer.
      int packet_len = new Integer(len_str).intValue();
      byte[] packet_buf = new byte[packet_len];
  
      m_bytes_read = 0;
      while(m_bytes_read != packet_len) {
        int bytes_read = m_is.read(packet_buf, m_bytes_read, packet_len-m_bytes_read);
        if (bytes_read == -1)
          throw new GroupException (GroupCommunication.EXP_GRP_INVALID_STREAM);
        m_bytes_read += bytes_read;
      }

      ByteArrayInputStream bis = new ByteArrayInputStream(packet_buf);
      ObjectInputStream ois = new ObjectInputStream(bis) {
        // Only names in PACKET_CLASSES resolve; any other class raises InvalidClassException,
        // which the catch below wraps as a GroupException.
        protected Class resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!PACKET_CLASSES.contains (desc.getName ()))
            throw new InvalidClassException (desc.getName (), "not a class of a Packet");
          return super.resolveClass (desc);
        }
      };
      Packet packet;
      try {
        packet = (Packet) ois.readObject();
      } catch (Exception e) {
        throw new GroupException ("Can't deserialize the Packet.", e);
      } 

      /* Read content */

      int sizeToRead = 0;
      String file_len_str = (String)m_headers.get(HttpPacket.s_file_length_header);
      if (file_len_str != null) {
        sizeToRead = new Integer (file_len_str).intValue();
      } 

      // A missing or zero content length means no attachment. Otherwise each read asks for at most
      // the remaining count, so the next packet's bytes are not consumed; for example, 5000 bytes
      // can arrive as 4096 and then 904.
      if (sizeToRead != 0) {
        String temp_file = GroupCommunication.getTempFilePath();
        FileOutputStream fos = new FileOutputStream (temp_file);

        try {
          while (sizeToRead > 0) {
            if (sizeToRead >= m_rcv_buf.length) {
              m_bytes_read = m_is.read(m_rcv_buf); 
            } else {
              m_bytes_read = m_is.read(m_rcv_buf, 0, sizeToRead);
            }
										
            if (m_bytes_read == -1)  {
              throw new GroupException (GroupCommunication.EXP_GRP_INVALID_STREAM);
            }
            sizeToRead = sizeToRead - m_bytes_read;
            fos.write (m_rcv_buf, 0, m_bytes_read);
          }
        } finally {
          fos.close ();
        }
    
        if (sizeToRead > 0) 
          throw new GroupException (GroupCommunication.EXP_GRP_INVALID_STREAM);
									
        packet.setAttachedFileName (temp_file);
      } 
      return packet;
    } else { 
      if (GroupCommunication.shouldLog (15))
		GroupCommunication.log ("Packet length header not found.");
		throw new GroupException (GroupCommunication.EXP_GRP_INVALID_STREAM);
    } 
  }
								
  /**
   * The header bytes are decoded with the platform charset and split on CR and LF characters, so
   * empty lines vanish; the first token must equal the expected request line.
   */
  private void parseHeaders() throws IOException, GroupException {

    byte[] str_buf = new byte[m_header_position];
    System.arraycopy(m_header_buf, 0, str_buf, 0, m_header_position);
    String header_str = new String (str_buf);

    StringTokenizer st = new StringTokenizer (header_str, "\r\n");
    String line = st.nextToken ();

    if (!line.equals(HttpPacket.s_request_line)) {
      if (GroupCommunication.shouldLog (3))
		GroupCommunication.log ("Invalid HTTP request information: " + line);
	  throw new GroupException (GroupCommunication.EXP_GRP_INVALID_HTTP);
	}

    while (st.hasMoreTokens ()) { 
      line = st.nextToken ();
      StringTokenizer st2 = new StringTokenizer (line, HttpPacket.s_separator);
      if (st2.hasMoreTokens ()) {
        String str = st2.nextToken(); 
        // The value is the rest of the line from two characters past the name. Lines that give no
        // token are ignored, and a repeated name keeps its last value.
        String value = line.substring (str.length()+2);
        m_headers.put (str,value);
      }
    }
  }
}
